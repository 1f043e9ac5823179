/*
 * A single result constant with code "0", read through getCode; there is no lookup by code.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果的处理结果
 */
public enum DealResultEnum {
    /** 未定义：未处理或已取消处理 */
    UNDEFINE("0");

    private final String code;

    DealResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
