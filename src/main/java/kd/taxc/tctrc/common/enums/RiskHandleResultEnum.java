package kd.taxc.tctrc.common.enums;

/**
 * 处理记录的处理结果
 */
public enum RiskHandleResultEnum {
    CANCEL_HANDLE("qxcl", "取消处理");

    private final String code;
    private final String name;

    RiskHandleResultEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
