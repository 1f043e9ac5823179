// Stand-in for the host platform: the in-memory database, one table of rows per table name.
// A row maps columns to values: a reference as its id, a multi-reference as a list of ids,
// an entry as a list of rows with their own ids. Entities that share a table share its rows.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Keeps every stored entity as plain row maps in static tables keyed by the type's alias, so
 * entity types that share an alias read and write the same rows, and save merges into a row with
 * putAll, leaving untouched any columns that only another sharing type writes. Saving gives a
 * fresh sequence id to an object or entry row whose key reads as zero, a missing key included, and
 * writes references as ids. find and all rebuild new objects from the rows on each call, so edits
 * to a returned object reach the table only through another save. Tables last until reset.
 */
public final class Store {
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    private static Map<Object, Map<String, Object>> table(MainEntityType type) {
        if (!type.isStored()) {
            throw new IllegalArgumentException(type.getName() + " has no table");
        }
        return TABLES.computeIfAbsent(type.getAlias(), k -> new LinkedHashMap<>());
    }

    /** Saves the object (new ids given to it and its entry rows) and returns it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        Object id = pk(obj);
        Map<Object, Map<String, Object>> table = table(type);
        if (!table.containsKey(id) && type.getProperty("createtime") != null && obj.get("createtime") == null) {
            // A bill's create time is filled when it is first saved.
            obj.set("createtime", new java.util.Date());
        }
        Map<String, Object> row = table.computeIfAbsent(id, k -> new HashMap<>());
        row.putAll(toRow(obj));
        return obj;
    }

    private static Object pk(DynamicObject obj) {
        Object id = key(obj.getPkValue());
        if (Long.valueOf(0L).equals(id)) {
            id = nextId();
            obj.setPkValue(id);
        }
        return id;
    }

    private static Map<String, Object> toRow(DynamicObject obj) {
        Map<String, Object> row = new HashMap<>();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            switch (p.getKind()) {
                case "ref":
                    Object ref = key(obj.get(p.getName() + "_id"));
                    row.put(p.getAlias(), Long.valueOf(0L).equals(ref) ? null : ref);
                    break;
                case "mulref":
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject item : obj.getDynamicObjectCollection(p.getName())) {
                        ids.add(item.getLong("fbasedataid_id"));
                    }
                    row.put(p.getAlias(), ids);
                    break;
                case "entry":
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject item : obj.getDynamicObjectCollection(p.getName())) {
                        Map<String, Object> entryRow = toRow(item);
                        entryRow.put("id", pk(item));
                        rows.add(entryRow);
                    }
                    row.put(p.getAlias(), rows);
                    break;
                default:
                    row.put(p.getAlias(), obj.getValues().get(p.getName()));
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static void fromRow(DynamicObject obj, Map<String, Object> row) {
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = row.get(p.getAlias());
            if (v == null) {
                continue;
            }
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) v) {
                    DynamicObject item = rows.addNew();
                    item.setPkValue(entryRow.get("id"));
                    fromRow(item, entryRow);
                }
            } else {
                obj.set(p.getName(), v);
            }
        }
    }

    /** The object of that entity with that id, or null. */
    public static synchronized DynamicObject find(String entityName, Object id) {
        MainEntityType type = Meta.type(entityName);
        Map<String, Object> row = table(type).get(key(id));
        return row == null ? null : toObject(type, key(id), row);
    }

    /** Every object of that entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entityName) {
        MainEntityType type = Meta.type(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (Map.Entry<Object, Map<String, Object>> e : table(type).entrySet()) {
            result.add(toObject(type, e.getKey(), e.getValue()));
        }
        return result;
    }

    public static synchronized void delete(String entityName, Object id) {
        table(Meta.type(entityName)).remove(key(id));
    }

    private static DynamicObject toObject(DynamicObjectType type, Object id, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        obj.setPkValue(id);
        fromRow(obj, row);
        return obj;
    }

    /** An id as a long, whatever form it comes in. */
    private static Long idOf(Object id) {
        if (id instanceof DynamicObject) {
            return idOf(((DynamicObject) id).getPkValue());
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    /** A primary key as stored: a number as a long, any other text (an entity number, say) as itself. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            return key(((DynamicObject) id).getPkValue());
        }
        String text = id == null ? "0" : id.toString().trim();
        return id instanceof Number || text.matches("-?\\d+") ? idOf(id == null ? 0L : id) : text;
    }
}
