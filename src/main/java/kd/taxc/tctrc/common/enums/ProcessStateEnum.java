/*
 * Only the finished state is defined, with code "2", read through getCode.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险评价的流程状态
 */
public enum ProcessStateEnum {
    /** 评价已完成 */
    PROCESS_2("2");

    private final String code;

    ProcessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
