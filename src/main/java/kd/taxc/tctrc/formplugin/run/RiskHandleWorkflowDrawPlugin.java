/*
 * Opens the risk-result detail form for the loaded record inside the current view, for use from a
 * workflow diagram. After data loads, a one-entry operation list written as JSON is parsed and
 * replayed through the form controller by reflection, which fires the "viewdetails" click without
 * user action. The click handler collects the record id, the ids of runorg and risk, the risk name
 * and the current user into custom parameters. It then picks the target form id from the risk type
 * through RiskResultEnum.
 */
package kd.taxc.tctrc.formplugin.run;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.form.IFormController;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctrc.common.enums.RiskResultEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 查看风险结果，工作流流程图上使用
 *
 */
public class RiskHandleWorkflowDrawPlugin extends AbstractBillPlugIn {

    /**
     * Used only to report the stack traces gathered while replaying operations.
     */
    private static Log LOGGER = LogFactory.getLog(RiskHandleWorkflowDrawPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both real clicks on "viewdetails" and the replayed click from afterLoadData reach click
        // through this registration.
        this.addClickListeners("viewdetails");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("viewdetails".equals(c.getKey())) {
            Map<String, Object> customParams = new HashMap<String, Object>(4);
            FormShowParameter param = new FormShowParameter();
            // runorg and risk must both be filled, otherwise the getString calls below throw.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("runorg");
            Object primaryKeyValue = getModel().getValue("id");
            DynamicObject risk = getModel().getDataEntity().getDynamicObject("risk");
            String risktype = risk.getString("risktype");
            // The cast requires the id field to hold a Long.
            customParams.put("resultid", ((Long) primaryKeyValue));
            Long numberId = risk.getLong("id");
            String orgid = org.getString("id");
            String riskname = risk.getString("name");
            String userId = RequestContext.get().getUserId();
            customParams.put("user", userId);
            customParams.put("number", numberId);
            customParams.put("datasource", "0");
            customParams.put("orgid", orgid);
            customParams.put("riskname", riskname);

            // Passed to the target form as a boolean true alongside the other parameters.
            customParams.put("checkisopenbyworkflow",true);

            // When the risk type has no form id mapped in RiskResultEnum, the form id is set to an
            // empty string instead of null.
            param.setFormId(EmptyCheckUtils.isNotEmpty(RiskResultEnum.getFormIdByKey(risktype)) ? RiskResultEnum.getFormIdByKey(risktype) : "");
            param.setCustomParams(customParams);
            // InCurrentForm replaces this view's content, so the result page appears inside the
            // workflow diagram's own view.
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(param);
        }
    }


    /**
     * 加载数据后模拟点击"viewdetails"，直接打开风险结果页面
     */
    @Override
    public void afterLoadData(EventObject e) {
        // One operation: key "viewdetails", method "click", no arguments, and post data made of an
        // empty map and an empty list.
        List<Map<String, Object>> operations = SerializationUtils.fromJsonString("[{\"key\":\"viewdetails\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]", List.class);
        invokeOperation(getView(), operations);
    }


    /**
     * Each operation posts its data to the controller first. A blank key invokes the method on the
     * controller itself; otherwise the method runs on the control with that key. Exceptions are
     * caught per operation, so later operations still run.
     */
    private void invokeOperation(IFormView view, List<Map<String, Object>> params) {
        IFormController srv = view.getService(IFormController.class);
        StringJoiner joiner = new StringJoiner("\r\n");
        for (Map<String, Object> param : params) {
            String key = (String) param.get("key");
            String methodName = (String) param.get("methodName");
            Object argsObj = param.get("args");
            Object post = param.get("postData");

            Object[] args = ((List) argsObj).toArray();
            List<Map<String, Object>> postData = (List<Map<String, Object>>) post;
            srv.postData(postData);

            try {
                if (StringUtils.isBlank(key)) {
                    MethodUtils.invokeMethod(srv, methodName, args);
                    continue;
                }
                // Listeners are registered on the controller before the control is fetched and its
                // method is invoked by reflection.
                srv.registerListener();
                Object ctl = view.getControl(key);
                // An unknown key returns no control and that operation is skipped without error.
                if (ctl != null) {
                    MethodUtils.invokeMethod(ctl, methodName, args);
                }
            } catch (Exception e) {
                joiner.add(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // Gathered errors are logged once, joined by CRLF, after every operation has run.
        if (joiner.length() > 0) {
            LOGGER.error("=======kd.taxc.tctrc.formplugin.run.RiskHandleWorkflowDrawPlugin.invokeOperation====error:{}", joiner.toString());
        }

    }

}
