/*
 * Converts any value to BigDecimal leniently: null or empty text becomes zero, and other text is
 * parsed after trimming. Also offers a division that rounds half up to a given scale.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值转换与运算
 */
public class BigDecimalUtil {
    private BigDecimalUtil() {
    }

    /** 空值为 0，其他按其文字转换 */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || StringUtil.isEmpty(value.toString())) {
            return BigDecimal.ZERO;
        }
        // Text that is not a number makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    /** a / b，保留 scale 位小数（四舍五入） */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        // 1 divided by 3 at scale 2 gives 0.33, and 2 divided by 3 gives 0.67. A null, empty or
        // zero divisor makes divide throw ArithmeticException.
        return toBigDecimal(a).divide(toBigDecimal(b), scale, RoundingMode.HALF_UP);
    }
}
