/*
 * Each constant pairs an action code with the form id of the page that handles it; the code is
 * used only by getEnumByCode to find that form.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果的处理页面：处理历史、转交
 */
public enum RiskHandlerEnum {
    HISTORY("history", "tctrc_risk_handle_history"),
    TRANSMIT("transmit", "tctrc_risk_transmit");

    private final String code;
    private final String formId;

    RiskHandlerEnum(String code, String formId) {
        this.code = code;
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Returns null for an unknown or null code, so callers must check the result before calling
     * getFormId.
     */
    public static RiskHandlerEnum getEnumByCode(String code) {
        for (RiskHandlerEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
