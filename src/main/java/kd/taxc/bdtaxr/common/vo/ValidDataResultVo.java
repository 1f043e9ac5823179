/*
 * Immutable pair of a success flag and a message. success is a Boolean object, so it may be null.
 */
package kd.taxc.bdtaxr.common.vo;

/**
 * 校验或操作的结果：是否成功及提示信息
 */
public class ValidDataResultVo {
    private final Boolean success;
    private final String message;

    public ValidDataResultVo(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
