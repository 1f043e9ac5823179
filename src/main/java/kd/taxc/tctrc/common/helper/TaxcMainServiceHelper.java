/*
 * A thin pass-through: queryDiy runs QueryServiceHelper.query on tctb_tax_main with the caller's
 * field list and filters, and selectFields5 is one ready-made field list for it.
 */
package kd.taxc.tctrc.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务主体信息（tctb_tax_main）的查询
 */
public class TaxcMainServiceHelper {
    /** 组织与纳税人类型 */
    public static final String selectFields5 = "orgid,taxpayertype";

    private TaxcMainServiceHelper() {
    }

    public static DynamicObjectCollection queryDiy(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.query("tctb_tax_main", selectFields, filters);
    }
}
