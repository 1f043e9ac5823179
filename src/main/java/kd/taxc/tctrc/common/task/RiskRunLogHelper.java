/*
 * Records one background run in tctrc_risk_run_log. addRiskRunLog saves a new row in the running
 * state ("1"), with the start time and the current user. finishRiskRunLog later sets that same
 * object to "2" on success or "3" on failure, adds the end time and the message, and saves it
 * again.
 */
package kd.taxc.tctrc.common.task;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险运行日志：后台运行开始时登记，结束时记下结果
 */
public class RiskRunLogHelper {
    private static final String ENTITY = "tctrc_risk_run_log";
    private static final String STATUS_RUNNING = "1";
    private static final String STATUS_FINISHED = "2";
    private static final String STATUS_FAILED = "3";

    private RiskRunLogHelper() {
    }

    public static DynamicObject addRiskRunLog(String billno, String runType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("billno", billno);
        log.set("runtype", runType);
        log.set("status", STATUS_RUNNING);
        log.set("starttime", new Date());
        log.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }

    /**
     * This must receive the object returned by addRiskRunLog, so that both saves concern the one
     * log row.
     */
    public static void finishRiskRunLog(DynamicObject log, boolean success, String message) {
        log.set("status", success ? STATUS_FINISHED : STATUS_FAILED);
        log.set("endtime", new Date());
        log.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
