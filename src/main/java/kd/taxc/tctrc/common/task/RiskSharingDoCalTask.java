/*
 * A background task run after a risk sharing scheme is saved. For every plan entry it gathers the
 * sharing organizations and makes sure a run list exists for each pair of the plan's risks and
 * those organizations. It then hands all the run list ids to RiskCalculateServiceCalHelper for one
 * manual calculation over twelve whole months. The ids are gathered in a set, so a pair reached
 * through several plans is calculated only once.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 组织风险共担方案保存后的后台任务：为每个方案的共享组织（所选组织，及方案组织下具有所选组织属性的组织）
 * 建立其风险的运行清单（已有的沿用），并计算本月之前十二个月内的各期间
 */
public class RiskSharingDoCalTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(RiskSharingDoCalTask.class);
    private static final String RUN_LIST = "tctrc_risk_run_list";
    /**
     * The saved scheme: plans sit in planentity, each with risks in riskentity and sharing choices
     * in subentryentity, and the scheme's org_id goes to the attribute search.
     */
    private final DynamicObject riskSharing;

    public RiskSharingDoCalTask(DynamicObject riskSharing) {
        this.riskSharing = riskSharing;
    }

    @Override
    public void run() {
        try {
            Set<Long> runListIds = new LinkedHashSet<>();
            for (DynamicObject plan : riskSharing.getDynamicObjectCollection("planentity")) {
                Set<Long> orgIds = sharingOrgIds(plan);
                for (DynamicObject risk : plan.getDynamicObjectCollection("riskentity")) {
                    for (Long orgId : orgIds) {
                        runListIds.add(runListId(risk.getLong("riskid_id"), orgId));
                    }
                }
            }
            if (runListIds.isEmpty()) {
                return;
            }
            // Range example: run in the sixth month of a year, the range starts on the first day
            // of the sixth month one year earlier and ends on the last day of the fifth month.
            // That is twelve months, stopping before the current one.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.YEAR, -1);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.MONTH, -1);
            Map<String, List<String>> errorMap = new HashMap<>(16);
            RiskCalculateServiceCalHelper.riskRunListCalculate(new ArrayList<>(runListIds), DateUtils.getFirstDateOfMonth(start.getTime()),
                    DateUtils.getLastDateOfMonth(end.getTime()),
                    RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION, errorMap, HandleEntityTypeEnum.MANUAL_CALCULATION);
            // errorMap is filled by the calculation helper; its entries are only logged at info
            // level and do not stop the task.
            if (!errorMap.isEmpty()) {
                LOGGER.info("risk sharing: handled periods left alone: " + RiskCalculateServiceCalHelper.handledMessage(errorMap));
            }
        } catch (RuntimeException e) {
            // A runtime failure is logged here and not rethrown, so it never reaches the pool
            // thread.
            LOGGER.error("RiskSharingDoCalTask error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads only the first subentry row. Its selected organizations are joined by those that
     * queryOrgIdByOrgAttrAndParentOrg returns for the selected attributes and the scheme's org_id.
     * An empty subentry yields no organizations, so that plan adds nothing.
     */
    private Set<Long> sharingOrgIds(DynamicObject plan) {
        Set<Long> orgIds = new LinkedHashSet<>();
        DynamicObjectCollection sub = plan.getDynamicObjectCollection("subentryentity");
        if (sub.isEmpty()) {
            return orgIds;
        }
        List<Long> attrIds = new ArrayList<>();
        sub.get(0).getDynamicObjectCollection("mulsharingorg").forEach(o -> orgIds.add(o.getLong("fbasedataid_id")));
        sub.get(0).getDynamicObjectCollection("mulsharingorgattr").forEach(a -> attrIds.add(a.getLong("fbasedataid_id")));
        orgIds.addAll(TctrcTaxorgCommonBusiness.queryOrgIdByOrgAttrAndParentOrg(attrIds, riskSharing.getLong("org_id"), "tctrc_risk_assign"));
        return orgIds;
    }

    /**
     * Looks up the run list for this risk and organization and creates and saves one only if none
     * exists, so saving a scheme again reuses the same run list.
     */
    private static Long runListId(long riskId, Long orgId) {
        DynamicObject runList = BusinessDataServiceHelper.loadSingle(RUN_LIST, "id",
                new QFilter[]{new QFilter("risk", "=", riskId).and("runorg", "=", orgId)});
        if (runList == null) {
            runList = BusinessDataServiceHelper.newDynamicObject(RUN_LIST);
            runList.set("risk", riskId);
            runList.set("runorg", orgId);
            SaveServiceHelper.save(new DynamicObject[]{runList});
        }
        return (Long) runList.getPkValue();
    }
}
