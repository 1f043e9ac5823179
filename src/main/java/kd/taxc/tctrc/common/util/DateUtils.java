package kd.taxc.tctrc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DateUtils() {
    }

    /** 当月第一天零点，空值返回空 */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** 当月最后一天零点，空值返回空 */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** 当月最后一天 23:59:59，空值返回空 */
    public static Date getLastDateOfMonth2(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getLastDateOfMonth(date));
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    /** 当年第一天零点 */
    public static Date getFirstDateOfYear(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    /** 当天零点，空值返回空 */
    public static Date trunc(Date date) {
        return date == null ? null : dayStart(date).getTime();
    }

    public static int getYearOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** 加减年数，空值返回空 */
    public static Date addYear(Date date, int years) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    public static String format(Date date) {
        return format(date, DATE_FORMAT);
    }

    /** 按格式输出日期，空值返回空 */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "yyyy-MM-dd" 转日期，空值或格式不符返回空 */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
