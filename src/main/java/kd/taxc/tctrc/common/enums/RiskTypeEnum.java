package kd.taxc.tctrc.common.enums;

/**
 * 风险类型
 */
public enum RiskTypeEnum {
    /** 数值型 */
    NUMBER("1");

    private final String key;

    RiskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
