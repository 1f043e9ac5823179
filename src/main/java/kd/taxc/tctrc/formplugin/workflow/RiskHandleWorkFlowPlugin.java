/*
 * Workflow callback that loads the business record the workflow runs on and, if its bill status is
 * "C" in any letter case, sets its status field to "1" and saves it. Any exception raised while
 * loading, reading or saving is logged instead of thrown.
 */
package kd.taxc.tctrc.formplugin.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 风险处理的工作流插件，单据状态为C时将处理状态更新为1
 */
public class RiskHandleWorkFlowPlugin implements IWorkflowPlugin {

    private static Log LOGGER = LogFactory.getLog(RiskHandleWorkFlowPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        try {
            String pkId = execution.getBusinessKey();
            String entityNumber = execution.getEntityNumber();
            // The record is identified by the workflow's business key and entity number.
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
            String billstatus = dyo.getString("billstatus");
            if ("C".equalsIgnoreCase(billstatus)) {
                dyo.set("status", "1");
                SaveServiceHelper.save(new DynamicObject[]{dyo});
            }
        } catch (Exception e) {
            LOGGER.error("=============kd.taxc.tctrc.formplugin.workflow.RiskHandleWorkFlowPlugin.notify====error:[]", e.getMessage(), e);
        }
    }
}
