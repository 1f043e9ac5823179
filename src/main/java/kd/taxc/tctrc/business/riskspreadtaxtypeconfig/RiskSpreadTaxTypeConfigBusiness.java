/*
 * Returns every enabled row of tctrc_spread_taxtype as flat query rows with the requested fields.
 * The enable field is compared with the string "1".
 */
package kd.taxc.tctrc.business.riskspreadtaxtypeconfig;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 首页税种风险分布的税种颜色配置。
 */
public class RiskSpreadTaxTypeConfigBusiness {
    private static final String ENTITY = "tctrc_spread_taxtype";

    /** 全部已启用的配置 */
    public static DynamicObjectCollection queryAllEnableData(String fields) {
        return QueryServiceHelper.query(ENTITY, fields, new QFilter("enable", "=", "1").toArray());
    }
}
