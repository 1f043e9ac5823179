/*
 * Writes one operation log record per call and saves it immediately. The record holds the entity,
 * the operation name, the current request user and the current time.
 */
package kd.taxc.tctrc.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.enums.OperateCodeEnum;

/**
 * 写业务操作日志（bos_operatelog）
 */
public class OperatorLogUtils {
    public static void recordOperatelog(String number, String entityId, OperateCodeEnum operate, boolean success) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
        log.set("bizobj", entityId);
        log.set("opname", operate.getName());
        // The description is the number, a space, the operation name, then 成功 or 失败 depending on
        // success.
        log.set("opdescription", number + " " + operate.getName() + (success ? "成功" : "失败"));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
