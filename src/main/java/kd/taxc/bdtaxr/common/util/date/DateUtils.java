/*
 * Static date helpers: formatting with a pattern, and the start or end of a year, month or day,
 * built on the commons-lang3 truncate and add methods.
 */
package kd.taxc.bdtaxr.common.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    private DateUtils() {
    }

    /** 按格式输出日期，空值返回空 */
    public static String format(Date date, String pattern) {
        // A new formatter is created per call; a null date gives null instead of throwing.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 当年1月1日零点 */
    public static Date getFirstDateOfYear(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.YEAR);
    }

    /** 当月1日零点 */
    public static Date getFirstDateOfMonth(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.MONTH);
    }

    /** 当天零点 */
    public static Date getDayFirst(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /** 当天最后一毫秒 */
    public static Date getLastDateOfDay(Date date) {
        // Start of the next day minus one millisecond, so any time on a day gives 23:59:59.999 of
        // that same day.
        return new Date(org.apache.commons.lang3.time.DateUtils.addDays(getDayFirst(date), 1).getTime() - 1L);
    }

    /** 加减年份 */
    public static Date addYear(Date date, int years) {
        return org.apache.commons.lang3.time.DateUtils.addYears(date, years);
    }
}
