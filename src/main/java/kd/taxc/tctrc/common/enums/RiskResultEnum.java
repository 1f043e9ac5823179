/*
 * Maps a risk type key, the same keys "1" to "3" that RiskTypeEnum uses, to the form that shows
 * that type's results. getFormIdByKey searches the constants in turn and gives null for an unknown
 * or null key.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 各风险类型的结果页面
 */
public enum RiskResultEnum {
    /** 数值型 */
    NUMBER("1", "tctrc_risk_number_result"),
    /** 要素校验型 */
    ELEMENT_VERIFY("2", "tctrc_element_verify_result"),
    /** 抽样型 */
    SAMPLING("3", "tctrc_risk_sample_result");

    private final String key;
    private final String formId;

    RiskResultEnum(String key, String formId) {
        this.key = key;
        this.formId = formId;
    }

    /** 风险类型的结果页面，未知类型为 null */
    public static String getFormIdByKey(String key) {
        for (RiskResultEnum value : values()) {
            if (value.key.equals(key)) {
                return value.formId;
            }
        }
        return null;
    }
}
