/*
 * Loads tdm_finance_main headers with id, org, templatetype, skssqq and skssqz for the caller's
 * filter, in the order the caller passes as orderBy.
 */
package kd.taxc.tctrc.business.tdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务报表主表（tdm_finance_main）
 */
public class TdmFinanceMainBusiness {
    public static DynamicObject[] getTdmFinanceMainDetails(QFilter filter, String orderBy) {
        return BusinessDataServiceHelper.load("tdm_finance_main", "id,org,templatetype,skssqq,skssqz",
                new QFilter[] {filter}, orderBy);
    }
}
