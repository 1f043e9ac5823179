/*
 * Four kinds of handling record, each marked by a short fixed code read through getCode; there is
 * no lookup from a code back to a constant here.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险处理记录的类型
 */
public enum HandleEntityTypeEnum {
    MANUAL_PROCESSING("rgcl"),
    MANUAL_CALCULATION("sdjs"),
    RE_CALCULATION("cxjs"),
    HEALTH_CHECK_CALCULATION("tjjs");

    private final String code;

    HandleEntityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
