// Stand-in for the host platform: the workflow service. The stand-in's workflow engine has a process for each
// bill it has notified a workflow plug-in about (Host.notifyWorkflow); viewing another bill's flowchart fails.
package kd.bos.servicehelper.workflow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.OpenStyle;
import standin.FormView;

public class WorkflowServiceHelper {
    /** The business keys of the bills in a process. */
    public static final Set<String> PROCESSES = ConcurrentHashMap.newKeySet();

    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        if (!PROCESSES.contains(String.valueOf(businessKey))) {
            throw new IllegalStateException("No workflow process holds bill " + businessKey);
        }
        FormView.page(pageId).record("flowchart shown: #" + businessKey + " " + openStyle.getShowType());
    }
}
