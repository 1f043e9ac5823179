/*
 * Reads tctrc_risk_run_result by id. loadSingle returns the entity object, either whole or limited
 * to the chosen properties, while queryDataById returns one flat query row.
 */
package kd.taxc.tctrc.business.riskresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险计算结果（tctrc_risk_run_result）的读取
 */
public class RiskResultBusiness {
    private static final String ENTITY = "tctrc_risk_run_result";

    /**
     * Loads the object with all of its properties.
     */
    public static DynamicObject getDataById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject getDataById(long id, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY, selectProperties);
    }

    /** 平铺查询一行，字段名即所选路径，如 "risk.id" */
    public static DynamicObject queryDataById(long id, String selectFields) {
        // Yields null when no row has this id.
        return QueryServiceHelper.queryOne(ENTITY, selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }
}
