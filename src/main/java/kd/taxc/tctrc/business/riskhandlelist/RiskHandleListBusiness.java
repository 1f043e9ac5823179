/*
 * Queries tctrc_handle_list rows for a set of run orgs and returns flat rows with the requested
 * fields. It adds optional conditions on status, the period end date and the risk level.
 */
package kd.taxc.tctrc.business.riskhandlelist;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险处理清单（风险检测结果）查询。
 */
public class RiskHandleListBusiness {
    private static final String ENTITY = "tctrc_handle_list";

    /** 各处理状态下的结果 */
    public static DynamicObjectCollection queryRiskHandleListData(Date startDate, Date endDate, List<Long> orgIds,
            List<Long> excludeLevelIds, String fields) {
        // A null status leaves out the status condition, so rows of every status are returned.
        return queryRiskHandleListData(null, startDate, endDate, orgIds, excludeLevelIds, fields);
    }

    /**
     * 组织范围内、数据期间止在起止时间内（空则不限）、等级不在排除之列的结果；处理状态为空则不限。
     */
    public static DynamicObjectCollection queryRiskHandleListData(String status, Date startDate, Date endDate, List<Long> orgIds,
            List<Long> excludeLevelIds, String fields) {
        QFilter filter = new QFilter("runorg", "in", orgIds);
        if (StringUtils.isNotEmpty(status)) {
            filter.and("status", "=", status);
        }
        if (startDate != null) {
            // Both bounds apply to enddate and are inclusive. Either date can be null to leave
            // that side open.
            filter.and("enddate", ">=", startDate);
        }
        if (endDate != null) {
            filter.and("enddate", "<=", endDate);
        }
        // excludeLevelIds must not be null. An empty list adds no level condition.
        if (!excludeLevelIds.isEmpty()) {
            filter.and("rlevel", "not in", excludeLevelIds);
        }
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }
}
