/*
 * Loads one tctrc_risk_evaluation object that matches the caller's filters, limited to the
 * selected properties. The filters decide which record is meant.
 */
package kd.taxc.tctrc.business.tctrc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 风险评价（tctrc_risk_evaluation）
 */
public class TctrcRiskEvaluationBusiness {
    public static DynamicObject getOneRiskEvaluation(QFilter[] filters, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle("tctrc_risk_evaluation", selectProperties, filters);
    }
}
