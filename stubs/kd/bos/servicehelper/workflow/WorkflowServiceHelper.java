// Stand-in for the host platform: the workflow service. The stand-in's workflow engine knows no
// process, so no bill is in one and viewing its flowchart fails.
package kd.bos.servicehelper.workflow;

import kd.bos.form.OpenStyle;

public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        throw new IllegalStateException("No workflow process holds bill " + businessKey);
    }
}
