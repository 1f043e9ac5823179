/*
 * Builds a comma-separated select list of every field of an entity, for use in load calls.
 */
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据工具
 */
public class MetadataUtil {
    /** 实体的全部字段（分录字段写作 分录.字段），逗号分隔，供 load 选择字段用 */
    public static String getAllSubFieldString(String entityName) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (DynamicProperty p : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            fields.add(p.getName());
            if (p.getItemType() != null) {
                // Properties with an item type are entry collections. Each of their fields is
                // added as entry.field after the entry name itself, so entryentity and billid give
                // entryentity.billid.
                p.getItemType().getProperties().forEach(sub -> fields.add(p.getName() + "." + sub.getName()));
            }
        }
        return String.join(",", fields);
    }
}
