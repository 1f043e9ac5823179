/*
 * Holds only the yes value, whose code is the text "1"; there is no constant for no.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 是否
 */
public enum BooleanEnum {
    YES("1");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
