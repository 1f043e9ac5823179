/*
 * The three bill states carry the letter codes A, B and C in that order, read through getCode.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果的单据状态：暂存、已提交、已审核
 */
public enum RiskHandleBillStatusEnum {
    TEMP("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String code;

    RiskHandleBillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
