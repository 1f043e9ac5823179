/*
 * Loads bos_user rows matching one filter, with only id, name and useropenid filled.
 */
package kd.taxc.tctrc.business.bos;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 平台用户（bos_user）
 */
public class BosUserBusiness {
    public static DynamicObject[] getUserDataByConditions(QFilter filter) {
        return BusinessDataServiceHelper.load("bos_user", "id,name,useropenid", new QFilter[]{filter});
    }
}
