// Stand-in for the host platform: a map-backed data object typed by the metadata.
// A reference holds the referenced row (set by id, loaded from the store when read, or set by object);
// a multi-reference holds rows {fbasedataid}; an entry holds rows with their own ids.
// Names may be paths ("risk.number", "org.id", "org_id").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

/**
 * In this stub, set converts each value by its property's kind, while a reference set by id is
 * loaded from the Store on first read and cached in place. Unset fields read as a default for
 * their kind: empty text, 0, zero, false or an empty collection. A name ending in "_id" reads or
 * sets the bare reference, and a dotted path follows references, or the first row of a collection.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (values.containsKey(name) && (p == null || !"ref".equals(p.getKind()))) {
            return values.get(name);
        }
        if (p != null) {
            return read(p);
        }
        if ("id".equals(name)) {
            return getPkValue();
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(ref.getKind())) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : v);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            // A text read through a sub-path (a multi-language text's locale, name.zh_CN) is the text itself.
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : head;
        }
        if (type.isFree()) {
            return null;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    private Object read(DynamicProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        switch (p.getKind()) {
            case "ref":
                if (v != null && !(v instanceof DynamicObject)) {
                    DynamicObject found = Store.find(p.getRefEntity(), v);
                    if (found != null) {
                        values.put(name, found);
                    }
                    return found;
                }
                return v;
            case "entry":
            case "mulref":
                if (v == null) {
                    v = new DynamicObjectCollection(p.getItemType());
                    values.put(name, v);
                }
                return v;
            default:
                return v != null ? v : defaultOf(p.getKind());
        }
    }

    private static Object defaultOf(String kind) {
        switch (kind) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** A value by index: 0 is the primary key, then the properties in order. */
    public Object get(int index) {
        if (index == 0) {
            return getPkValue();
        }
        return get(new java.util.ArrayList<>(type.getProperties()).get(index - 1).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            if ("id".equals(name)) {
                setPkValue(value);
                return;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            if (!type.isFree()) {
                throw new IllegalArgumentException("No property " + name + " in " + type.getName());
            }
            values.put(name, value);
            return;
        }
        values.put(p.getName(), convert(p, value));
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (value == null) {
            return null;
        }
        switch (p.getKind()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                Object id = Store.key(value);
                // In this stub an id of 0 or empty text clears the reference, so reading it gives
                // null.
                return Long.valueOf(0L).equals(id) || "".equals(id) ? null : id;
            case "mulref":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
                Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                for (Object item : items) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType().getProperty("fbasedataid") != null
                            ? ((DynamicObject) item).get("fbasedataid") : item);
                }
                return rows;
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "text":
                return value instanceof String ? value : String.valueOf(value);
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String text = String.valueOf(v).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values as set, references as their objects or ids: for the store and for copies. */
    public Map<String, Object> getValues() {
        return values;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String text = v.toString().trim();
        // This stub parses text as a decimal and truncates it, so "12.7" reads as 12 and blank
        // text reads as 0.
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
