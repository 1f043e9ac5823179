package kd.taxc.bdtaxr.common.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    private DateUtils() {
    }

    /** 按格式输出日期，空值返回空 */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
