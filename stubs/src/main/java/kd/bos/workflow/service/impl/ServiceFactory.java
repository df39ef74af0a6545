/* Stand-in for the host platform class kd.bos.workflow.service.impl.ServiceFactory: gives the workflow service. */
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

public final class ServiceFactory {
    private static final WorkflowService WORKFLOW = new WorkflowService();

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(WORKFLOW);
    }
}
