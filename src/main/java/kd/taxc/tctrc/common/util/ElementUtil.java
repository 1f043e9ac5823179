/*
 * Builds the substitution table that rewrites element references in a formula from codes to
 * display names.
 */
package kd.taxc.tctrc.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 要素工具
 */
public class ElementUtil {
    /**
     * 公式中要素引用的映射：${编码} -> ${名称}
     */
    public static Map<String, String> getCodeNameMappings(Map<String, DynamicObject> elements) {
        Map<String, String> mappings = new LinkedHashMap<>(elements.size());
        // The LinkedHashMap keeps the input map's order, and both sides are wrapped in ${...} so
        // whole placeholders are replaced, e.g. code A01 named Revenue maps ${A01} to ${Revenue}.
        elements.forEach((code, element) -> mappings.put("${" + code + "}", "${" + element.getString("name") + "}"));
        return mappings;
    }
}
