package kd.taxc.tctrc.business.riskrunlist;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险运行清单查询。
 */
public class RiskRunListBusiness {
    private static final String ENTITY = "tctrc_risk_run_list";

    /** 组织范围内、风险已启用且税种在所给税种中的清单 */
    public static DynamicObjectCollection queryEnableRiskDataByOrgIdTaxType(List<Long> orgIds, List<Long> taxTypeIds, String fields) {
        QFilter filter = new QFilter("runorg", "in", orgIds).and("risk.enable", "=", Boolean.TRUE)
                .and("risk.taxtypemul.fbasedataid", "in", taxTypeIds);
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }
}
