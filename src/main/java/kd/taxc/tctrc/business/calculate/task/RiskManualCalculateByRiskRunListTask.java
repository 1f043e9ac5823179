/*
 * Runs a manual risk calculation over a list of run-list ids and a period on a background thread,
 * then closes the given run log. Errors gathered per item during the calculation still finish the
 * log as successful, with a summary message built from them. Only an exception thrown out of the
 * calculation marks the log as failed.
 */
package kd.taxc.tctrc.business.calculate.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.task.RiskRunLogHelper;

/**
 * 后台按运行清单手动计算风险，结果记入运行日志
 */
public class RiskManualCalculateByRiskRunListTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(RiskManualCalculateByRiskRunListTask.class);
    private final Date startDate;
    private final Date endDate;
    private final List<Long> riskRunListIds;
    private final DynamicObject riskRunLog;

    public RiskManualCalculateByRiskRunListTask(Date startDate, Date endDate, List<Long> riskRunListIds, DynamicObject riskRunLog) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.riskRunListIds = riskRunListIds;
        this.riskRunLog = riskRunLog;
    }

    @Override
    public void run() {
        // riskRunListCalculate fills this map with error texts under string keys, and
        // handledMessage turns it into the log message.
        Map<String, List<String>> errorMap = new HashMap<>(16);
        try {
            RiskCalculateServiceCalHelper.riskRunListCalculate(riskRunListIds, startDate, endDate,
                    RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION, errorMap, HandleEntityTypeEnum.MANUAL_CALCULATION);
            RiskRunLogHelper.finishRiskRunLog(riskRunLog, true, RiskCalculateServiceCalHelper.handledMessage(errorMap));
        } catch (Exception e) {
            LOGGER.error("RiskManualCalculateByRiskRunListTask error: " + e.getMessage(), e);
            // Finishes the log as failed with the exception text, so this path also leaves the log
            // completed.
            RiskRunLogHelper.finishRiskRunLog(riskRunLog, false, e.getMessage());
        }
    }
}
