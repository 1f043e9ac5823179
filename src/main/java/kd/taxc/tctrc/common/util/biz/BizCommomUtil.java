/*
 * Extracts one value from each row of a query result into a list, in row order.
 */
package kd.taxc.tctrc.common.util.biz;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 业务通用工具
 */
public class BizCommomUtil {
    private BizCommomUtil() {
    }

    /** 每行取一个值 */
    public static <T> List<T> getListValByDynamicObjectCollection(DynamicObjectCollection rows, Function<DynamicObject, T> getter) {
        // The getter runs once per row, and any null it returns stays in the list.
        return rows.stream().map(getter).collect(Collectors.toList());
    }
}
