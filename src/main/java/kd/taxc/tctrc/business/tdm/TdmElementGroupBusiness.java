/*
 * Reads element rows from tdm_element_info with fixed field sets. The two load methods return
 * entity objects, and the query methods return flat rows.
 */
package kd.taxc.tctrc.business.tdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 要素（tdm_element）：编码、名称、是否底册、是否比率、公式（要素写作 ${编码}）、描述
 */
public class TdmElementGroupBusiness {
    private static final String ENTITY = "tdm_element_info";

    public static DynamicObject[] getTdmElementGroupDetails(QFilter filter) {
        // Loads only id, number and the bottom flag.
        return BusinessDataServiceHelper.load(ENTITY, "id,number,bottom", new QFilter[]{filter});
    }

    public static DynamicObject[] getTdmElementGroupDetails2(QFilter filter) {
        // Adds name and formula. formula and bottom are the fields
        // RiskCalSerivce.queryFormulaByeElement reads from an element.
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,bottom,formula", new QFilter[]{filter});
    }

    public static DynamicObjectCollection getTdmElementGroupQuery2(QFilter filter) {
        return QueryServiceHelper.query(ENTITY, "id,number,describe", new QFilter[]{filter});
    }

    /** 是否比率型，查不到时为 null */
    public static DynamicObject getTdmElementGroupSingleQuery7(QFilter filter) {
        // Reads only typevalue.
        return QueryServiceHelper.queryOne(ENTITY, "typevalue", new QFilter[]{filter});
    }
}
