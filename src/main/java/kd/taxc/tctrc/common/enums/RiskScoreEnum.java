/*
 * Each analysis dimension ties its code to the multi-select field on the analysis page and to the
 * field queried on the tax organization. getEnumByCode searches the constants and gives null for
 * an unknown or null code.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险分析的维度：编码、分析页面上的多选字段、税务组织（tctb_tax_main）上的查询字段
 */
public enum RiskScoreEnum {
    ORG("1", "org", "orgid"),
    INDUSTRY("2", "industry", "industry");

    private final String code;
    private final String metaId;
    private final String queryField;

    RiskScoreEnum(String code, String metaId, String queryField) {
        this.code = code;
        this.metaId = metaId;
        this.queryField = queryField;
    }

    /** 编码对应的维度，未知编码返回空 */
    public static RiskScoreEnum getEnumByCode(String code) {
        for (RiskScoreEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getMetaId() {
        return metaId;
    }

    public String getQueryField() {
        return queryField;
    }
}
