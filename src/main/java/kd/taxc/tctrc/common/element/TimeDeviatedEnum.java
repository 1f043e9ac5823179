/*
 * Describes risk calculation frequencies by type code, months per period and periods per year. Its
 * display name is loaded as a localized resource.
 */
package kd.taxc.tctrc.common.element;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险计算频率：月度、季度、半年度、年度
 */
public enum TimeDeviatedEnum {
    TIME_DEVIATION_MONTH("month", 1, 12, "月度", "TimeDeviatedEnum_0"),
    TIME_DEVIATION_SEASON("season", 3, 4, "季度", "TimeDeviatedEnum_1"),
    TIME_DEVIATION_HALF_YEAR("halfyear", 6, 2, "半年度", "TimeDeviatedEnum_2"),
    TIME_DEVIATION_YEAR("year", 12, 1, "年度", "TimeDeviatedEnum_3");

    private final String deviatedType;
    private final int months;
    /**
     * Number of periods in a year: 12 monthly, 4 quarterly, 2 half-yearly, 1 yearly.
     */
    private final int periodsOfYear;
    private final String msg;
    private final String msgKey;

    TimeDeviatedEnum(String deviatedType, int months, int periodsOfYear, String msg, String msgKey) {
        this.deviatedType = deviatedType;
        this.months = months;
        this.periodsOfYear = periodsOfYear;
        this.msg = msg;
        this.msgKey = msgKey;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    /** 一个期间的月数 */
    public int getMonths() {
        return months;
    }

    public static TimeDeviatedEnum getByDeviatedType(String deviatedType) {
        for (TimeDeviatedEnum e : values()) {
            if (e.deviatedType.equals(deviatedType)) {
                return e;
            }
        }
        // An unknown or null code yields null.
        return null;
    }

    public static String getMsgByDeviatedType(String deviatedType) {
        TimeDeviatedEnum e = getByDeviatedType(deviatedType);
        // An unknown code gives an empty string rather than null.
        return e == null ? "" : ResManager.loadKDString(e.msg, e.msgKey, "taxc-tctrc-common");
    }

    /** 偏移期数恰好为一年时为上年同期 */
    public static boolean checkIsYearOnYear(String deviatedType, int count) {
        TimeDeviatedEnum e = getByDeviatedType(deviatedType);
        // True when count periods make one full year, for example season with count 4 or month
        // with count 12. Other counts and unknown types give false.
        return e != null && e.periodsOfYear == count;
    }
}
