/*
 * Only the cancel result is defined, with its short code read through getCode.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 处理记录的处理结果
 */
public enum RiskHandleResultEnum {
    /** 取消处理 */
    CANCEL_HANDLE("qxcl");

    private final String code;

    RiskHandleResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
