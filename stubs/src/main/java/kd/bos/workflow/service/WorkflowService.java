/* Stand-in for the host platform class kd.bos.workflow.service.WorkflowService: the workflow service's entry points. */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;

public class WorkflowService {
    private final ManagementService managementService = new ManagementService();
    private final RepositoryService repositoryService = new RepositoryService();

    public ManagementService getManagementService() {
        return managementService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
