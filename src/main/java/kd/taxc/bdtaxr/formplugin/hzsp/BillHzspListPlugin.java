/*
 * List plugin that builds summary approval bills for the selected bills when the submit operation
 * starts, and refreshes the list after a successful submit.
 */
package kd.taxc.bdtaxr.formplugin.hzsp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.business.tctb.hzsp.HzspBillBusiness;

/**
 * 汇总审批单列表基类：提交时，选中的业务单据按其组织的汇总审批规则生成汇总审批单，提交后刷新列表
 */
public class BillHzspListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only submit, in any letter case, triggers the summary bills.
        if (!"submit".equalsIgnoreCase(formOperate.getOperateKey())) {
            return;
        }
        // Runs in beforeDoOperation, so the summary bills are created and saved before the submit
        // itself runs.
        List<DynamicObject> hzspBills = new HzspBillBusiness().createHzspBill(formOperate.getEntityId(),
                args.getListSelectedData().getPrimaryKeyValues());
        if (hzspBills.isEmpty()) {
            return;
        }
        // The count is the total of entry rows, one per business bill placed. For example, rows of
        // 2 and 1 in two summary bills show 3 bills and 2 summary bills.
        int count = hzspBills.stream().mapToInt(bill -> bill.getDynamicObjectCollection("entryentity").size()).sum();
        getView().showSuccessNotification(ResManager.loadKDString("%1$s条单据已生成汇总审批单%2$s张。",
                "BillHzspListPlugin_0", "taxc-bdtaxr-formplugin", count, hzspBills.size()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Refreshes only when submit succeeded, so the list shows the new statuses.
        if ("submit".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            BillList billList = getControl("billlistap");
            billList.refresh();
        }
    }
}
