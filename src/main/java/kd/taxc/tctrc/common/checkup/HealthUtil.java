/*
 * Holds a shared BigDecimal constant of one hundred for the health checkup code.
 */
package kd.taxc.tctrc.common.checkup;

import java.math.BigDecimal;

/**
 * 健康体检的常量
 */
public class HealthUtil {
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
