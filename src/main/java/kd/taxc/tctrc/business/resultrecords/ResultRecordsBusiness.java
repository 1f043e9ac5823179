/*
 * Loads the detail records of one risk result by matching resultid, with the chosen properties,
 * sorted by id through TctrcResultRecordsBusiness.load.
 */
package kd.taxc.tctrc.business.resultrecords;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.business.tctrc.TctrcResultRecordsBusiness;

/**
 * 风险结果的明细记录（tctrc_result_records）
 */
public class ResultRecordsBusiness {
    public static DynamicObject[] getResultRecordsByRiskResultId(long riskResultId, String selectProperties) {
        return TctrcResultRecordsBusiness.load(new QFilter("resultid", "=", riskResultId), selectProperties);
    }
}
