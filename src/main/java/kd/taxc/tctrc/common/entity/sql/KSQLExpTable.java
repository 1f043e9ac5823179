/*
 * Describes one table to export from a business object, together with the columns to read from it,
 * built from the platform's entity metadata. The constructor chooses the table and its column list
 * once, and getFields and tableName expose them. getWhere turns a comma-separated id list into an
 * fid filter. getBaseDataIds runs queries on the object's database route to gather the base data
 * ids that the chosen records refer to. Every table links back to the object's records through its
 * fid column.
 */
package kd.taxc.tctrc.common.entity.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 预置数据导出的一张表：业务对象的主表、分录表、多选基础资料表或多语言表，及其导出字段。
 * 各表以 fid 关联业务对象的主键；分录表主键 fentryid，多选基础资料表与多语言表主键 fpkid。
 */
public class KSQLExpTable {
    private static final String FID = "fid";
    private final MainEntityType mainType;
    private final String tableName;
    /**
     * The column order is the order in which columns are added: key columns first, then data
     * columns.
     */
    private final List<Field> fields = new ArrayList<>();

    /**
     * 业务对象的主表
     */
    public KSQLExpTable(String entityId) {
        // Passes the main entity id as entityId too, so the lookup in the other constructor is
        // meant to reach the main type and list its own columns.
        this(entityId, "", entityId);
    }

    /**
     * 业务对象中的一张表：entityId 为主实体或分录的标识，或 parentEntityId 实体上多选基础资料、多语言字段的标识
     */
    public KSQLExpTable(String mainEntityId, String parentEntityId, String entityId) {
        mainType = EntityMetadataCache.getDataEntityType(mainEntityId);
        IDataEntityType entity = mainType.getAllEntities().get(entityId);
        if (entity != null) {
            tableName = entity.getAlias();
            // An entry table gets its own key fentryid ahead of fid; the main table is keyed by
            // fid alone.
            if (entity != mainType) {
                fields.add(new Field("fentryid"));
            }
            fields.add(new Field(FID));
            for (IDataEntityProperty p : entity.getProperties()) {
                String kind = ((DynamicProperty) p).getKind();
                // Entry, multi-select base data and multilingual properties are stored in tables
                // of their own, so they are left out of this table's columns.
                if (!"entry".equals(kind) && !"mulref".equals(kind) && !"localetext".equals(kind)) {
                    fields.add(new Field(p.getAlias()));
                }
            }
            return;
        }
        // entityId named no entity, so it is taken as a property of the parent; a null or empty
        // parent id means the main entity.
        IDataEntityType parent = parentEntityId == null || parentEntityId.isEmpty() ? mainType : mainType.getAllEntities().get(parentEntityId);
        DynamicProperty property = (DynamicProperty) parent.getProperty(entityId);
        tableName = property.getItemType().getAlias();
        fields.add(new Field("fpkid"));
        fields.add(new Field(FID));
        // A multi-select base data table holds only the referenced id besides its keys; any other
        // property that reaches this point is handled as a multilingual table.
        if (property instanceof MulBasedataProp) {
            fields.add(new Field("fbasedataid"));
            return;
        }
        // A multilingual table has one row per language: flocaleid plus every multilingual column
        // of the parent entity, all in this same table.
        fields.add(new Field("flocaleid"));
        for (IDataEntityProperty p : parent.getProperties()) {
            if (p instanceof DynamicLocaleProperty) {
                fields.add(new Field(p.getAlias()));
            }
        }
    }

    public List<Field> getFields() {
        return fields;
    }

    public String tableName() {
        return tableName;
    }

    public String getDbRouteKey() {
        return mainType.getDBRouteKey();
    }

    /**
     * 按业务对象主键（数字，或加单引号的文本，逗号分隔）筛选本表的条件；无主键时为空串
     */
    public String getWhere(String ids) {
        List<String> values = new ArrayList<>();
        // Example: "12, 'a''b' ,x" parses to 12, a'b and x, which gives fid in (12,'a''b','x').
        // Numbers stay unquoted, and single quotes inside text are doubled again; input with no
        // usable id yields an empty string.
        for (Object id : parseIds(ids == null ? new String[0] : ids.split(","))) {
            values.add(id instanceof Long ? id.toString() : "'" + id.toString().replace("'", "''") + "'");
        }
        return values.isEmpty() ? "" : FID + " in (" + String.join(",", values) + ")";
    }

    /**
     * 所选业务对象引用的基础资料：基础资料标识 -> 主键集合（有表名的主表、分录的基础资料字段及多选基础资料）
     */
    public Map<String, Set<Object>> getBaseDataIds(String[] ids) {
        Map<String, Set<Object>> result = new LinkedHashMap<>();
        List<Object> params = parseIds(ids);
        if (params.isEmpty()) {
            return result;
        }
        // There is one ? per id, so the ids go in as statement parameters; with two ids the tail
        // reads WHERE fid IN (?,?).
        String in = " WHERE " + FID + " IN (" + String.join(",", Collections.nCopies(params.size(), "?")) + ")";
        // Walks the main entity and every entry, because each of their tables links back to the
        // chosen records through fid.
        for (IDataEntityType entity : mainType.getAllEntities().values()) {
            for (IDataEntityProperty p : entity.getProperties()) {
                String sql;
                if (p instanceof BasedataProp && entity.getAlias() != null) {
                    sql = "SELECT " + p.getAlias() + " FROM " + entity.getAlias() + in;
                } else if (p instanceof MulBasedataProp && ((MulBasedataProp) p).getItemType().getAlias() != null) {
                    sql = "SELECT fbasedataid FROM " + ((MulBasedataProp) p).getItemType().getAlias() + in;
                } else {
                    continue;
                }
                // The set is keyed by the referenced entity, so several fields pointing at the
                // same base data merge into one set. The set is created before the query runs and
                // may stay empty.
                Set<Object> baseIds = result.computeIfAbsent(((DynamicProperty) p).getRefEntity(), k -> new LinkedHashSet<>());
                DB.query(DBRoute.of(getDbRouteKey()), sql, params.toArray(), rs -> {
                    while (rs.next()) {
                        Object v = rs.getObject(1);
                        // Null, blank and "0" values mean there is no reference, so they are
                        // skipped.
                        if (v != null && !"0".equals(v.toString().trim()) && !v.toString().trim().isEmpty()) {
                            baseIds.add(v);
                        }
                    }
                    return null;
                });
            }
        }
        // Drops the referenced entities for which no query found an id.
        result.values().removeIf(Set::isEmpty);
        return result;
    }

    /**
     * Each piece is trimmed. Text wrapped in single quotes is unwrapped, with '' turned back into
     * '. A signed run of digits becomes a Long, and Long.valueOf throws NumberFormatException if
     * the run is beyond the Long range. Any other non-empty text is kept as it is. A lone ' is too
     * short to unwrap and is kept as text.
     */
    private static List<Object> parseIds(String[] ids) {
        List<Object> result = new ArrayList<>();
        for (String id : ids) {
            String text = id.trim();
            if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
                result.add(text.substring(1, text.length() - 1).replace("''", "'"));
            } else if (text.matches("-?\\d+")) {
                result.add(Long.valueOf(text));
            } else if (!text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }

    /**
     * 导出字段
     */
    public static class Field {
        private final String fieldName;

        public Field(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }

        /**
         * 字段所在的分表组；本应用的表不分表，恒为 null
         */
        public String getTableGroup() {
            return null;
        }
    }
}
