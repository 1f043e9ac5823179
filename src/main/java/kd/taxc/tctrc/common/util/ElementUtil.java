package kd.taxc.tctrc.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 要素工具
 */
public class ElementUtil {
    /**
     * 要素编码到名称的映射：编码 -> 名称，以及公式中的引用 ${编码} -> ${名称}
     */
    public static Map<String, String> getCodeNameMappings(Map<String, DynamicObject> elements) {
        Map<String, String> mappings = new LinkedHashMap<>(elements.size() * 2);
        elements.forEach((code, element) -> {
            String name = element.getString("name");
            mappings.put(code, name);
            mappings.put("${" + code + "}", "${" + name + "}");
        });
        return mappings;
    }
}
