/*
 * Links business bills to summary approval bills (汇总审批单). Only tctrc_handle_list has such a bill
 * key, and every method returns early or empty when that lookup gives null. createHzspBill groups
 * the given bills by the org rules from queryHzspRule into new submitted summary bills.
 * queryBillIsCreateHzspBillByBillIdAndBillKey reports which bills already sit in one and whether
 * it is still open, and updateHzspBillByBiz takes bills out again on unaudit. loadBills is the
 * shared lookup of summary bills by the billid of their entry rows.
 */
package kd.taxc.bdtaxr.business.tctb.hzsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇总审批单：业务单据所在的汇总审批单，汇总审批规则（按组织），生成汇总审批单
 */
public class HzspBillBusiness {
    /**
     * Status codes: SUBMIT is written on new summary bills, and AUDIT is the value read as
     * audited.
     */
    private static final String SUBMIT = "B";
    private static final String AUDIT = "C";
    private static final String RULE = "tctb_hzsp_rule";
    /** 业务单据的组织字段 */
    private static final String ORG_FIELD = "runorg";
    /** 汇总审批单分录字段与其取值的业务单据字段 */
    private static final String[][] ENTRY_FIELDS = {{"risk", "risk"}, {"risk_number", "risk.number"}, {"runorg", "runorg"}, {"result", "result"}};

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
            // A summary bill counts as in process unless its status equals AUDIT.
            boolean inProcess = !AUDIT.equals(bill.getString("billstatus"));
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                for (Object id : billIds) {
                    // Ids are compared as strings, so Long and String ids in billIds both match
                    // the row's billid.
                    if (String.valueOf(id).equals(row.getString("billid"))) {
                        // Merging with logicalOr means a bill that sits in several summary bills
                        // reports true if any of them is not audited. For example, audited in one
                        // and submitted in another gives true.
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
        // Only the "unaudit" operation changes summary bills; other operations and unknown
        // business keys leave them untouched.
        if (hzspBillKey == null || !"unaudit".equals(operateKey)) {
            return;
        }
        DynamicObject[] bills = loadBills(hzspBillKey, billIds);
        for (DynamicObject bill : bills) {
            // The iterator's remove deletes matching rows while the entry collection is being
            // walked.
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
        // Every loaded summary bill is saved, including any left with no rows.
        SaveServiceHelper.save(bills);
    }

    /** 业务单据所在组织的汇总审批规则 */
    public List<DynamicObject> queryHzspRule(String bizKey, Object[] billIds) {
        if (queryHzspBilKeylByBizKey(bizKey) == null) {
            return new ArrayList<>();
        }
        // Collects the org of each business bill, then loads the rules for this business key whose
        // multi-select org field contains any of those orgs.
        List<Object> orgIds = QueryServiceHelper.query(bizKey, ORG_FIELD, new QFilter[]{new QFilter("id", "in", billIds)})
                .stream().map(row -> row.get(ORG_FIELD)).collect(Collectors.toList());
        return Arrays.asList(BusinessDataServiceHelper.load(RULE, "billkey,org",
                new QFilter[]{new QFilter("billkey", "=", bizKey), new QFilter("org.fbasedataid", "in", orgIds)}));
    }

    /** 业务单据按其组织的规则放入新的汇总审批单（每条规则一张，已提交）；无规则的不放。返回生成的汇总审批单 */
    public List<DynamicObject> createHzspBill(String bizKey, Object[] billIds) {
        List<DynamicObject> rules = queryHzspRule(bizKey, billIds);
        Map<Object, DynamicObject> hzspBills = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(bizKey, "id,runorg,risk,risk.number,result", new QFilter[]{new QFilter("id", "in", billIds)})) {
            long orgId = bill.getLong(ORG_FIELD);
            // The first rule whose org list contains the bill's org is used; bills whose org has
            // no rule are skipped.
            DynamicObject rule = rules.stream().filter(r -> r.getDynamicObjectCollection("org").stream()
                    .anyMatch(org -> org.getLong("fbasedataid_id") == orgId)).findFirst().orElse(null);
            if (rule == null) {
                continue;
            }
            // One summary bill is built per rule primary key, kept in creation order. For example,
            // three bills, two in an org covered by rule R1 and one in an org with no rule, yield
            // one summary bill with two entry rows.
            DynamicObject hzspBill = hzspBills.computeIfAbsent(rule.getPkValue(), k -> {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(queryHzspBilKeylByBizKey(bizKey));
                created.set("rule", rule);
                created.set("billstatus", SUBMIT);
                return created;
            });
            DynamicObject row = hzspBill.getDynamicObjectCollection("entryentity").addNew();
            row.set("billid", bill.getPkValue());
            // Copies each pair in ENTRY_FIELDS from the business bill into the row, for example
            // risk.number into risk_number.
            for (String[] field : ENTRY_FIELDS) {
                row.set(field[0], bill.get(field[1]));
            }
        }
        // All new summary bills are saved in one call. When no bill matched a rule, the saved
        // array and the returned list are both empty.
        SaveServiceHelper.save(hzspBills.values().toArray(new DynamicObject[0]));
        return new ArrayList<>(hzspBills.values());
    }

    private DynamicObject[] loadBills(String hzspBillKey, Object[] billIds) {
        // Finds summary bills that have at least one entry row whose billid is in billIds, reading
        // only status and entry billid.
        return BusinessDataServiceHelper.load(hzspBillKey, "billstatus,entryentity.billid",
                new QFilter[]{new QFilter("entryentity.billid", "in", billIds)});
    }
}
