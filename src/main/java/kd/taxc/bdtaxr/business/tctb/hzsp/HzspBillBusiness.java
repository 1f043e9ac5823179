package kd.taxc.bdtaxr.business.tctb.hzsp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇总审批单：业务单据所在的汇总审批单
 */
public class HzspBillBusiness {
    private static final String AUDIT = "C";

    /** 业务单据对应的汇总审批单标识 */
    public String queryHzspBilKeylByBizKey(String bizKey) {
        return "tctrc_handle_list".equals(bizKey) ? "tctrc_riskresult_hzsp" : null;
    }

    /** 在汇总审批单中的业务单据 id：审批单未审核为 true，已审核为 false；不在任何审批单中的不出现 */
    public Map<Long, Boolean> queryBillIsCreateHzspBillByBillIdAndBillKey(Object[] billIds, String hzspBillKey) {
        Map<Long, Boolean> result = new HashMap<>(billIds.length);
        if (hzspBillKey == null) {
            return result;
        }
        for (DynamicObject bill : loadBills(hzspBillKey, billIds)) {
            boolean inProcess = !AUDIT.equals(bill.getString("billstatus"));
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                for (Object id : billIds) {
                    if (String.valueOf(id).equals(row.getString("billid"))) {
                        result.merge(row.getLong("billid"), inProcess, Boolean::logicalOr);
                    }
                }
            }
        }
        return result;
    }

    /** 业务单据反审核后，把它们移出所在的汇总审批单 */
    public void updateHzspBillByBiz(String bizKey, String[] billIds, String operateKey) {
        String hzspBillKey = queryHzspBilKeylByBizKey(bizKey);
        if (hzspBillKey == null || !"unaudit".equals(operateKey)) {
            return;
        }
        DynamicObject[] bills = loadBills(hzspBillKey, billIds);
        for (DynamicObject bill : bills) {
            Iterator<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity").iterator();
            while (rows.hasNext()) {
                String billId = rows.next().getString("billid");
                for (String id : billIds) {
                    if (id.equals(billId)) {
                        rows.remove();
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    private DynamicObject[] loadBills(String hzspBillKey, Object[] billIds) {
        return BusinessDataServiceHelper.load(hzspBillKey, "billstatus,entryentity.billid",
                new QFilter[]{new QFilter("entryentity.billid", "in", billIds)});
    }
}
