/*
 * Codes "0" to "2" match DealStatusEnum; PROCESSING, with code "3", has no counterpart there.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果的处理状态（与 DealStatusEnum 同码）
 */
public enum RiskResultStatusEnum {
    WAIT_HANDLE("0"),
    HANDLED("1"),
    TRANSMITTING("2"),
    PROCESSING("3");

    private final String code;

    RiskResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
