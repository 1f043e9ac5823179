/*
 * Loads all enabled elements from tdm_element_info, sorted by number, and indexes them by that
 * number.
 */
package kd.taxc.tctrc.common.element;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 要素查询服务
 */
public class ElementSqlService {
    private static final String ELEMENT_INFO = "tdm_element_info";

    /**
     * 查询全部启用的要素，按要素编码索引
     */
    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        // enable is compared with the string "1".
        DynamicObject[] elements = BusinessDataServiceHelper.load(ELEMENT_INFO, "id,number,name,enable",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
        // LinkedHashMap keeps the load order, so iteration runs by element number. If a number
        // repeats, the later object replaces the earlier one.
        Map<String, DynamicObject> map = new LinkedHashMap<>(elements.length);
        for (DynamicObject element : elements) {
            map.put(element.getString("number"), element);
        }
        return map;
    }
}
