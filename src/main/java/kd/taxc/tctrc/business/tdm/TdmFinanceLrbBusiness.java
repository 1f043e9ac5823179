/*
 * Loads profit statement lines from tdm_finance_lrb with id, sbbid, reportitem and bnljje. sbbid
 * and reportitem are the fields SybRowDataMatchEnum.matchData filters on.
 */
package kd.taxc.tctrc.business.tdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 利润表行（tdm_finance_lrb），sbbid 为其财务报表主表
 */
public class TdmFinanceLrbBusiness {
    public static DynamicObject[] getTdmFinanceLrb(QFilter filter) {
        return BusinessDataServiceHelper.load("tdm_finance_lrb", "id,sbbid,reportitem,bnljje", new QFilter[] {filter});
    }
}
