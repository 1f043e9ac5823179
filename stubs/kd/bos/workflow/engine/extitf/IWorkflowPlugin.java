// Stand-in for the host platform: a plug-in the workflow engine notifies at a node of a process.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    void notify(AgentExecution execution);
}
