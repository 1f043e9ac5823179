/*
 * Screens the submit action on a risk handling summary-approval list before it reaches
 * BillHzspListPlugin. The selected bills are queried, and each is checked in turn: its bill
 * status, whether it is already in a summary approval bill, whether it is temp with a to-do or
 * changing handle status, and whether its tax org has an approval rule. Then, if any rule exists,
 * every run org must be among the user's permitted orgs. Failures become messages in a tip or a
 * modal result form, and the operation is cancelled. Any other operation goes straight to the
 * parent.
 */
package kd.taxc.tctrc.formplugin.riskresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Submit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.business.tctb.hzsp.HzspBillBusiness;
import kd.taxc.bdtaxr.formplugin.hzsp.BillHzspListPlugin;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 汇总审批单列表
 **/
public class RiskResultHzspListPlugin extends BillHzspListPlugin {

    /**
     * Form id and custom-parameter keys used by the operation result dialog.
     */
    private static final String OPERATION_RESULT_ENTITY = "bos_operationresult";
    private static final String OPERATE_NAME = "operateName";
    private static final String TITLE = "title";
    private static final String ERROR_MSG = "errorMsg";
    HzspBillBusiness hzspBillBusiness = new HzspBillBusiness();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A submit is recognised either by the Submit operation type or by the key "submit" in any
        // letter case.
        if (args.getSource() instanceof Submit || "submit".equalsIgnoreCase(operateKey)) {
            String entity = formOperate.getEntityId();
            // The selected primary keys are used for the summary-approval lookup, the rule query
            // and the total shown in messages.
            Object[] rows = args.getListSelectedData().getPrimaryKeyValues();
            DynamicObjectCollection selectRows = QueryServiceHelper.query(entity, "id,runorg,billstatus,status,risk.number", new QFilter[]{new QFilter("id", "in", args.getListSelectedData().getPrimaryKeyValues())});
            //查询单据是否已加入汇总审批单
            Map<Long, Boolean> hzspMap = hzspBillBusiness.queryBillIsCreateHzspBillByBillIdAndBillKey(rows, hzspBillBusiness.queryHzspBilKeylByBizKey(entity));
            List<Object> canHzspList = new ArrayList<>(8);
            List<String> noRuleHzspList = new ArrayList<>(8);
            List<String> errorList = new ArrayList<>(16);
            int size = selectRows.size();
            for (DynamicObject row : selectRows) {
                Object primaryKeyValue = row.get("id");
                String billstatus = row.getString("billstatus");
                String handlestatus = row.getString("status");
                // The checks run in order and the first one that fails gives the row its only
                // message, prefixed with the risk number, for example "R001：只有暂存的数据才允许提交。".
                if (!"A".equals(row.getString("billstatus"))){
                    errorList.add(String.format(ResManager.loadKDString("%s：只有暂存的数据才允许提交。", "RiskResultHzspListPlugin_0", "taxc-tctrc-formplugin"), row.getString("risk.number")));
                } else if (hzspMap.getOrDefault(primaryKeyValue, Boolean.FALSE)) {
                    errorList.add(String.format(ResManager.loadKDString("%s：已在汇总审批单中无需提交。", "RiskResultHzspListPlugin_1", "taxc-tctrc-formplugin"), row.getString("risk.number")));
                } else if (RiskHandleBillStatusEnum.TEMP.getCode().equals(billstatus)
                        && (DealStatusEnum.TO_DO.getCode().equals(handlestatus) || DealStatusEnum.CHANING.getCode().equals(handlestatus))) {
                    errorList.add(String.format(ResManager.loadKDString("%s：待处理的数据不能提交。", "RiskResultHzspListPlugin_2", "taxc-tctrc-formplugin"), row.getString("risk.number")));
                } else {
                    // Rules are queried for this bill alone; a bill with none goes to the no-rule
                    // list, and any other passing bill goes to the submit list.
                    List<DynamicObject> rules = hzspBillBusiness.queryHzspRule(entity, new Object[]{primaryKeyValue});
                    if (size > 0 && rules.size() == 0) {
                        noRuleHzspList.add(String.format(ResManager.loadKDString("%s：税务组织未分配汇总审批规则。", "RiskResultHzspListPlugin_3", "taxc-tctrc-formplugin"), row.getString("risk.number")));
                    } else {
                        canHzspList.add(primaryKeyValue);
                    }
                }
            }
            // Rules are queried for all selected bills together; the permission check runs only
            // when some rule exists and rows were found.
            List<DynamicObject> hzspRule = hzspBillBusiness.queryHzspRule(entity, rows);
            if(CollectionUtils.isNotEmpty(hzspRule) && CollectionUtils.isNotEmpty(selectRows)){
                // Uses the orgs the current user may use in this app for tctrc_riskresult_hzsp and
                // the given permission item; any run org outside them cancels the whole submit,
                // before any row message is shown.
                List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "tctrc_riskresult_hzsp", "804f6478000000ac");
                List<Long> runorgIds = selectRows.stream().map(m -> m.getLong("runorg")).collect(Collectors.toList());
                if(!allPermissionOrgs.containsAll(runorgIds)){
                    this.getView().showErrorNotification(ResManager.loadKDString("运行组织需具有风险处理汇总审批单的提交权限，请联系管理员。", "RiskResultHzspListPlugin_5", "taxc-tctrc-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }

            // With several rows, missing-rule messages join the errors and any error cancels
            // everything; for example, 3 rows where one lacks a rule gives a dialog with total 3
            // and 1 failure, and nothing is submitted.
            if (size > 1) {
                errorList.addAll(noRuleHzspList);
                if (errorList.size() > 0) {
                    showOperationResultMulti(rows.length, errorList, "");
                    args.setCancel(true);
                } else if (canHzspList.size() > 0 && errorList.size() == 0) {
                    super.beforeDoOperation(args);
                }
            } else if (errorList.size() > 0) {
                showOperationResultMulti(rows.length, errorList, "");
                args.setCancel(true);
            } else if (canHzspList.size() > 0) {
                super.beforeDoOperation(args);
            }
        } else {
            super.beforeDoOperation(args);
        }
    }


    /**
     * 操作结果弹框展示
     */
    protected void showOperationResultMulti(int total, List<String> errorList, String successInfo) {
        // An empty error list shows the success text instead of a failure message.
        if (ObjectUtils.isEmpty(errorList)) {
            getView().showSuccessNotification(successInfo);
        } else {
            // One bill with one error gets a plain tip; every other case opens the modal result
            // form.
            if (total == 1 && errorList.size() == 1) {
                //只有1条数据的提交显示提示信息
                getView().showTipNotification(errorList.get(0));
            } else {
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId(OPERATION_RESULT_ENTITY);
                parameters.setShowTitle(false);
                parameters.setCustomParam(OPERATE_NAME, "");
                // The success count is fixed at 0; for example, total 3 with 2 errors reads
                // "共3条单据，提交成功0条，失败2条".
                String title = ResManager.loadKDString("共%1$s条单据，提交成功0条，失败%2$s条，详情如下：",
                        "RiskResultHzspListPlugin_4", "taxc-tctrc-formplugin",
                        new Object[]{total, errorList.size()});
                parameters.setCustomParam(TITLE, title);
                parameters.setCustomParam(ERROR_MSG, errorList);
                getView().showForm(parameters);
            }
        }
    }
}
