/*
 * Fills the period text of a risk result from the start date of its period and the calculation
 * frequency. getDateStr picks a quarter, half-year, year or month form, and loads each pattern as
 * a translatable string.
 */
package kd.taxc.tctrc.common.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.CalUtils;

/**
 * 风险结果的公共处理
 */
public class RiskService {
    private RiskService() {
    }

    /** 按频率把期间写成结果的期间文本（datestring），如 2024年03月、2024年第1季度 */
    public static void setDateStrByCalType(String calType, Map<String, Date> dateMap, DynamicObject riskResult) {
        // Only the start date is read from the map; the end date plays no part in the text.
        riskResult.set("datestring", getDateStr(calType, dateMap.get(CalUtils.START_DATE)));
    }

    private static String getDateStr(String calType, Date startDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        int year = c.get(Calendar.YEAR);
        // Calendar months count from 0, hence the +1.
        int month = c.get(Calendar.MONTH) + 1;
        TimeDeviatedEnum type = TimeDeviatedEnum.getByDeviatedType(calType);
        if (type == TimeDeviatedEnum.TIME_DEVIATION_SEASON) {
            // The quarter number is (month + 2) / 3 in integer division: month 8 gives 10 / 3 = 3.
            return String.format(ResManager.loadKDString("%1$s年第%2$s季度", "RiskService_1", "taxc-tctrc-common"), year, (month + 2) / 3);
        } else if (type == TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR) {
            return month <= 6 ? String.format(ResManager.loadKDString("%s年上半年", "RiskService_2", "taxc-tctrc-common"), year)
                    : String.format(ResManager.loadKDString("%s年下半年", "RiskService_3", "taxc-tctrc-common"), year);
        } else if (type == TimeDeviatedEnum.TIME_DEVIATION_YEAR) {
            return String.format(ResManager.loadKDString("%s年", "RiskService_4", "taxc-tctrc-common"), year);
        }
        // The monthly text is also the fallback for any frequency not matched above, an unknown
        // one included; the month is zero-padded to two digits.
        return String.format(ResManager.loadKDString("%1$s年%2$02d月", "RiskService_0", "taxc-tctrc-common"), year, month);
    }
}
