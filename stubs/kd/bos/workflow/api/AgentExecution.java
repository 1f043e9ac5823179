// Stand-in for the host platform: the workflow engine's view of a running process: the bill it is about.
package kd.bos.workflow.api;

public interface AgentExecution {
    String getBusinessKey();

    String getEntityNumber();
}
