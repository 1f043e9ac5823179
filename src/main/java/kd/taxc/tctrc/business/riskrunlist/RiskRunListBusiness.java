package kd.taxc.tctrc.business.riskrunlist;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险运行清单（tctrc_risk_run_list）
 */
public class RiskRunListBusiness {
    /** 运行组织为 orgId、风险在 riskIds 中的运行清单 id */
    public static List<Long> queryDataIdByRunOrgRiskId(Long orgId, List<Long> riskIds) {
        QFilter filter = new QFilter("runorg", "=", orgId).and(new QFilter("risk", "in", riskIds));
        return QueryServiceHelper.query("tctrc_risk_run_list", "id", new QFilter[] {filter}).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
