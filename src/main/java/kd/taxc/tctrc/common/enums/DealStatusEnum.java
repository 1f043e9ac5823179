/*
 * Three status constants, each pairing a code from "0" to "2" with a fixed Chinese name that
 * getName returns as it stands, without loading a translation.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果的处理状态
 */
public enum DealStatusEnum {
    TO_DO("0", "待处理"),
    DONE("1", "已处理"),
    CHANING("2", "转交中");

    private final String code;
    private final String name;

    DealStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
