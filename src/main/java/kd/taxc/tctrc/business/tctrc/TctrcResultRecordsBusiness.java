/*
 * Reads tctrc_result_records rows for a filter the caller supplies, always ordered by id. One
 * method returns flat rows holding only ids. The others load entity objects through load, each
 * with a fixed property set for rule conditions, sampled entries or sampled conditions.
 */
package kd.taxc.tctrc.business.tctrc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险结果的明细记录（tctrc_result_records），按 id 排序
 */
public class TctrcResultRecordsBusiness {
    private static final String ENTITY = "tctrc_result_records";

    /** 记录的 id */
    public static DynamicObjectCollection getTctrcResultRecords(QFilter filter) {
        // Returns flat query rows rather than entity objects, with only the id field.
        return QueryServiceHelper.query(ENTITY, "id", new QFilter[]{filter}, "id");
    }

    /** 规则条件：字段、条件 json、存在与否、标题 */
    public static DynamicObject[] getTctrcResultRecordsBus(QFilter filter) {
        return load(filter, "id,fieldid,json_tag,exist,title");
    }

    /** 抽样明细：字段与明细分录 */
    public static DynamicObject[] getTctrcResultRecordsBus2(QFilter filter) {
        // The entryentity paths load the entry rows with their index, key and value.
        return load(filter, "id,fieldid,entryentity.index,entryentity.key,entryentity.value");
    }

    /** 抽样条件：字段、条件文字、存在与否、标题 */
    public static DynamicObject[] getTctrcResultRecordsBus3(QFilter filter) {
        return load(filter, "id,fieldid,text,exist,title");
    }

    /** 按 id 排序的记录 */
    public static DynamicObject[] load(QFilter filter, String selectProperties) {
        return BusinessDataServiceHelper.load(ENTITY, selectProperties, new QFilter[]{filter}, "id");
    }
}
