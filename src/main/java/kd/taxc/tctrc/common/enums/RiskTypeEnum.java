/*
 * Each risk type ties its key, "1" to "3", to the form where risks of that type are defined.
 * getEnumByKey searches the constants in turn and returns null for an unknown or null key, so
 * callers must check the result before reading the form id.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险类型，及各类型风险定义的单据
 */
public enum RiskTypeEnum {
    /** 数值型 */
    NUMBER("1", "tctrc_risk_definition"),
    /** 要素校验型 */
    ELEMENT_VERIFY("2", "tctrc_risk_element_verify"),
    /** 抽样型 */
    SAMPLING("3", "tctrc_risk_sampling");

    private final String key;
    private final String formid;

    RiskTypeEnum(String key, String formid) {
        this.key = key;
        this.formid = formid;
    }

    public String getKey() {
        return key;
    }

    public String getFormid() {
        return formid;
    }

    /** 按编码取类型，未知编码为 null */
    public static RiskTypeEnum getEnumByKey(String key) {
        for (RiskTypeEnum type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
