/*
 * Checks risk results before an undo or a transmit action. Each check returns normally when the
 * action is allowed. Otherwise it throws KDBizException with a localised message.
 */
package kd.taxc.tctrc.common.util.biz;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;

/**
 * 风险结果处理前的校验，不通过时抛出业务异常
 */
public class RiskDealUtil {
    /** 单据状态不是暂存时为 true */
    public static boolean checkByBillStatus(String billStatus) {
        // True means the status is not the temporary one, which blocks the action; a null status
        // also gives true.
        return !RiskHandleBillStatusEnum.TEMP.getCode().equals(billStatus);
    }

    /** 取消处理：待处理的结果没有可取消的处理 */
    public static void undoCheck(DynamicObject riskResult) {
        // Only the waiting status is rejected; every other status passes.
        if (RiskResultStatusEnum.WAIT_HANDLE.getCode().equals(riskResult.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("“待处理”状态的风险结果无需取消处理。", "RiskDealUtil_0", "taxc-tctrc-common"));
        }
    }

    /** 转交：仅暂存单据、未处理完；转交中的只有被转交人可再转交 */
    public static void checkRecord(DynamicObject riskResult, RiskHandlerEnum handler) {
        // Handler kinds other than transmit pass without checks.
        if (handler != RiskHandlerEnum.TRANSMIT) {
            return;
        }
        // Bill status is checked before result status, so a handled result that is not temporary
        // reports the bill-status message.
        if (checkByBillStatus(riskResult.getString("billstatus"))) {
            throw new KDBizException(ResManager.loadKDString("仅单据状态为“暂存”的风险结果允许转交。", "RiskDealUtil_1", "taxc-tctrc-common"));
        }
        String status = riskResult.getString("status");
        if (RiskResultStatusEnum.HANDLED.getCode().equals(status)) {
            throw new KDBizException(ResManager.loadKDString("“已处理”状态的风险结果不能转交。", "RiskDealUtil_2", "taxc-tctrc-common"));
        }
        // A result that is being transmitted can be passed on only by the user whose id equals the
        // transmit reference's id.
        if (RiskResultStatusEnum.TRANSMITTING.getCode().equals(status)
                && RequestContext.get().getCurrUserId() != riskResult.getLong("transmit.id")) {
            throw new KDBizException(ResManager.loadKDString("“转交中”状态的风险结果只有转交后的处理人可以再转交。", "RiskDealUtil_3", "taxc-tctrc-common"));
        }
    }
}
