// Stand-in for the host platform: evaluates QFilters on data objects and projects query rows.
// A path walks references, entries and multi-references; over a collection a condition holds
// when any item matches, unless the query binds the collection to one item (one row per combination).
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The objects of the entity that pass all filters, sorted by the order-by text. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy) {
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject obj : Store.all(entityName)) {
            if (matches(obj, filters, Collections.emptyMap())) {
                hits.add(new Object[]{obj, Collections.emptyMap(), null});
            }
        }
        sort(hits, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        hits.forEach(h -> result.add((DynamicObject) h[0]));
        return result;
    }

    /** Flat rows of the selected paths ("a.b as c"), one per combination of the collections they cross. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selects = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                selects.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String> prefixes = new ArrayList<>();
        DynamicObjectType type = Meta.type(entityName);
        for (String[] s : selects) {
            collectionPrefixes(type, s[0], "", prefixes);
        }
        prefixes.sort(Comparator.comparingInt(String::length));
        DynamicObjectType rowType = new DynamicObjectType(entityName, true);
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject obj : Store.all(entityName)) {
            for (Map<String, DynamicObject> binding : bindings(obj, prefixes, 0, new HashMap<>())) {
                if (matches(obj, filters, binding)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] s : selects) {
                        List<Object> values = values(obj, s[0], binding, "");
                        row.getValues().put(s[1], values.isEmpty() ? null : values.get(0));
                    }
                    hits.add(new Object[]{obj, binding, row});
                }
            }
        }
        sort(hits, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] h : hits) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) h[2]);
        }
        return result;
    }

    private static void collectionPrefixes(DynamicObjectType type, String path, String prefix, List<String> out) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty p = type.getProperty(head);
        if (p == null) {
            return;
        }
        String full = prefix.isEmpty() ? head : prefix + "." + head;
        DynamicObjectType next = null;
        if (p.isCollection()) {
            if (!out.contains(full)) {
                out.add(full);
            }
            next = p.getItemType();
        } else if ("ref".equals(p.getKind())) {
            next = Meta.type(p.getRefEntity());
        }
        if (dot > 0 && next != null) {
            collectionPrefixes(next, path.substring(dot + 1), full, out);
        }
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> prefixes, int i, Map<String, DynamicObject> binding) {
        if (i == prefixes.size()) {
            return Collections.singletonList(new HashMap<>(binding));
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        List<DynamicObject> items = items(obj, prefixes.get(i), binding, "");
        if (items.isEmpty()) {
            items = Collections.singletonList(null);
        }
        for (DynamicObject item : items) {
            binding.put(prefixes.get(i), item);
            result.addAll(bindings(obj, prefixes, i + 1, binding));
        }
        binding.remove(prefixes.get(i));
        return result;
    }

    private static List<DynamicObject> items(DynamicObject obj, String path, Map<String, DynamicObject> binding, String prefix) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String full = prefix.isEmpty() ? head : prefix + "." + head;
        Object v = obj.get(head);
        List<DynamicObject> objs = new ArrayList<>();
        if (v instanceof DynamicObjectCollection) {
            objs.addAll(bound((DynamicObjectCollection) v, full, binding));
        } else if (v instanceof DynamicObject) {
            objs.add((DynamicObject) v);
        }
        if (dot < 0) {
            return objs;
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : objs) {
            result.addAll(items(o, path.substring(dot + 1), binding, full));
        }
        return result;
    }

    private static List<DynamicObject> bound(DynamicObjectCollection rows, String full, Map<String, DynamicObject> binding) {
        if (!binding.containsKey(full)) {
            return rows;
        }
        DynamicObject item = binding.get(full);
        return item == null ? Collections.emptyList() : Collections.singletonList(item);
    }

    /** The values a path reaches from the object: references as their ids. */
    private static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> binding, String prefix) {
        DynamicProperty whole = obj.getDynamicObjectType().getProperty(path);
        if (whole != null && "ref".equals(whole.getKind())) {
            return Collections.singletonList(obj.get(path + "_id"));
        }
        if (obj.getDynamicObjectType().isFree() || obj.getDynamicObjectType().getProperty(path) != null && !path.contains(".")) {
            Object v = obj.get(path);
            if (!(v instanceof DynamicObjectCollection)) {
                return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = obj.getDynamicObjectType().getProperty(head);
        if (p == null) {
            Object v = obj.get(path);
            return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        String full = prefix.isEmpty() ? head : prefix + "." + head;
        if ("ref".equals(p.getKind()) && "id".equals(rest)) {
            return Collections.singletonList(obj.get(head + "_id"));
        }
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            List<Object> result = new ArrayList<>();
            for (DynamicObject item : bound((DynamicObjectCollection) v, full, binding)) {
                if (rest == null) {
                    result.add("mulref".equals(p.getKind()) ? item.get("fbasedataid_id") : item.getPkValue());
                } else {
                    result.addAll(values(item, rest, binding, full));
                }
            }
            return result.isEmpty() ? Collections.singletonList(null) : result;
        }
        if (rest == null || !(v instanceof DynamicObject)) {
            return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return values((DynamicObject) v, rest, binding, full);
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter f, Map<String, DynamicObject> binding) {
        boolean result = false;
        for (Object v : values(obj, f.getProperty(), binding, "")) {
            if (test(v, f.getCP(), f.getValue())) {
                result = true;
                break;
            }
        }
        for (int i = 0; i < f.getNests().size(); i++) {
            boolean next = matches(obj, f.getNests().get(i), binding);
            result = "and".equals(f.getNestOps().get(i)) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(Object a, String cp, Object b) {
        switch (cp) {
            case "=":
                return same(a, b);
            // A null field value passes != and <> here whenever the filter value is not null,
            // unlike SQL, where a comparison with NULL is unknown and the row is left out.
            case "!=":
            case "<>":
                return !same(a, b);
            case ">":
                return a != null && compare(a, b) > 0;
            case ">=":
                return a != null && compare(a, b) >= 0;
            case "<":
                return a != null && compare(a, b) < 0;
            case "<=":
                return a != null && compare(a, b) <= 0;
            case "in":
                return list(b).stream().anyMatch(x -> same(a, x));
            // A null field value passes not in here unless the list holds a null, while SQL NOT IN
            // leaves a NULL column out.
            case "not in":
                return list(b).stream().noneMatch(x -> same(a, x));
            case "like":
                return a != null && like(String.valueOf(a), String.valueOf(b));
            // A null field value passes not like here, while SQL NOT LIKE on a NULL column is
            // unknown and leaves the row out.
            case "not like":
                return a == null || !like(String.valueOf(a), String.valueOf(b));
            case "is null":
                return a == null || "".equals(a) || Long.valueOf(0L).equals(a);
            case "is not null":
                return !(a == null || "".equals(a) || Long.valueOf(0L).equals(a));
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private static List<Object> list(Object b) {
        if (b instanceof Collection) {
            return new ArrayList<>((Collection<?>) b);
        }
        if (b != null && b.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(b); i++) {
                result.add(Array.get(b, i));
            }
            return result;
        }
        return Arrays.asList(b);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches("(?s)" + regex);
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString().trim());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).getTime() == ((Date) y).getTime();
        }
        return String.valueOf(x).equals(String.valueOf(y));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal || x instanceof Date && y instanceof Date) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> hits, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> all = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> one = (h1, h2) -> compare(sortValue(h1, key), sortValue(h2, key));
            one = desc ? one.reversed() : one;
            all = all == null ? one : all.thenComparing(one);
        }
        hits.sort(all);
    }

    @SuppressWarnings("unchecked")
    private static Object sortValue(Object[] hit, String key) {
        DynamicObject row = (DynamicObject) hit[2];
        if (row != null && row.getValues().containsKey(key)) {
            return row.getValues().get(key);
        }
        List<Object> values = values((DynamicObject) hit[0], key, (Map<String, DynamicObject>) hit[1], "");
        return values.isEmpty() ? null : values.get(0);
    }
}
