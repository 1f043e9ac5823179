/*
 * Queries tctrc_risk_run_list rows by run org. One query returns enabled risks whose tax types
 * include one of the given ones. The other returns the run-list ids for one org and a set of
 * risks.
 */
package kd.taxc.tctrc.business.riskrunlist;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险运行清单（tctrc_risk_run_list）查询。
 */
public class RiskRunListBusiness {
    private static final String ENTITY = "tctrc_risk_run_list";

    /** 组织范围内、风险已启用且税种在所给税种中的清单 */
    public static DynamicObjectCollection queryEnableRiskDataByOrgIdTaxType(List<Long> orgIds, List<Long> taxTypeIds, String fields) {
        QFilter filter = new QFilter("runorg", "in", orgIds).and("risk.enable", "=", Boolean.TRUE)
                .and("risk.taxtypemul.fbasedataid", "in", taxTypeIds);
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }

    /** 运行组织为 orgId、风险在 riskIds 中的运行清单 id */
    public static List<Long> queryDataIdByRunOrgRiskId(Long orgId, List<Long> riskIds) {
        QFilter filter = new QFilter("runorg", "=", orgId).and(new QFilter("risk", "in", riskIds));
        // Ids come back in query order, without sorting or deduplication.
        return QueryServiceHelper.query(ENTITY, "id", new QFilter[] {filter}).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
