/*
 * Each preset level pairs its code with a translatable name and an image word. getImageUrl builds
 * a path from that word, so HIGH_LEVEL_RISK gives /taxc/images/pc/riskresult/level_high.png. The
 * lookup never returns null: any code outside "1" to "6", null included, falls back to
 * CUSTOM_RISK.
 */
package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险等级，编码即风险等级（tctrc_risk_level）的 id；其他等级都是自定义等级
 */
public enum RiskResultLevelEnum {
    HIGH_LEVEL_RISK("1", "高风险", "high"),
    CENTER_LEVEL_RISK("2", "中风险", "middle"),
    LOW_LEVEL_RISK("3", "低风险", "low"),
    NON_RISK("4", "无风险", "none"),
    CALCULATE_ERROR("5", "计算错误", "error"),
    CUSTOM_RISK("6", "自定义风险", "custom");

    private final String code;
    private final Name name;
    private final String image;

    RiskResultLevelEnum(String code, String name, String image) {
        this.code = code;
        // The resource key is RiskResultLevelEnum_ plus the code, for example
        // RiskResultLevelEnum_1, and the Chinese text is passed along to loadKDString with it.
        this.name = new Name(name, "RiskResultLevelEnum_" + code);
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public Name getName() {
        return name;
    }

    public String getImageUrl() {
        return "/taxc/images/pc/riskresult/level_" + image + ".png";
    }

    /** 按编码取等级，不是预置等级的为自定义等级 */
    public static RiskResultLevelEnum getEnumByCode(String code) {
        for (RiskResultLevelEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return CUSTOM_RISK;
    }

    /** 多语言名称 */
    public static final class Name {
        private final String text;
        private final String key;

        Name(String text, String key) {
            this.text = text;
            this.key = key;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, key, "taxc-tctrc-common");
        }
    }
}
