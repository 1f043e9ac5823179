/*
 * Reads an organization's risk sharing plan from tctrc_risk_assign through its org field. The
 * class holds only static queries, so its constructor is private.
 */
package kd.taxc.tctrc.business.riskassign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织风险共担方案
 */
public class RiskAssignBusiness {
    private RiskAssignBusiness() {
    }

    /** 组织的共担方案（所选字段），没有时为 null */
    public static DynamicObject queryDataByOrgId(Long orgId, String selectFields) {
        return QueryServiceHelper.queryOne("tctrc_risk_assign", selectFields, new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
