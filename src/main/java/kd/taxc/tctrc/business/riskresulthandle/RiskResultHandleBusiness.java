/*
 * Finds the handler of a risk result handle record. It loads the record with only its handler
 * field and reads the handler id, falling back to 0 when no record is loaded.
 */
package kd.taxc.tctrc.business.riskresulthandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 风险结果处理记录（tctrc_risk_result_handle）
 */
public class RiskResultHandleBusiness {
    /** 处理记录的处理人 id；记录不存在时为 0 */
    public static Long getRiskResultHandlerUserId(Long handleId) {
        DynamicObject handle = BusinessDataServiceHelper.loadSingle(handleId, "tctrc_risk_result_handle", "handler");
        return handle == null ? 0L : handle.getLong("handler_id");
    }
}
