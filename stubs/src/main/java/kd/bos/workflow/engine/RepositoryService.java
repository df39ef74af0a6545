/* Stand-in for the host platform class kd.bos.workflow.engine.RepositoryService: the workflow's repository; the plug-ins only fetch it to see that the workflow service is running. */
package kd.bos.workflow.engine;

public class RepositoryService {
}
