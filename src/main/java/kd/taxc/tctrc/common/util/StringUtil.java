/*
 * Emptiness checks that treat whitespace-only text as empty, plus a display formatter for numeric
 * strings.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 字符串工具
 */
public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** 数值字符串按千分位、两位小数显示，其他原样返回 */
    public static String formatValue(String value) {
        if (isEmpty(value)) {
            return value;
        }
        try {
            // e.g. 1234567.891 becomes 1,234,567.89 with DecimalFormat's default half-even
            // rounding; text that BigDecimal cannot parse is returned unchanged.
            return new DecimalFormat("#,##0.00").format(new BigDecimal(value.trim()));
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
