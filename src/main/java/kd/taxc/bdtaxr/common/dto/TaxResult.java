/*
 * Immutable result of a service call. success(data) carries the data with the flag set; fail()
 * carries no data, so getData returns null.
 */
package kd.taxc.bdtaxr.common.dto;

/**
 * 服务调用结果：成功标志与数据
 */
public class TaxResult<T> {
    private final boolean success;
    private final T data;

    private TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, data);
    }

    public static <T> TaxResult<T> fail() {
        return new TaxResult<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
