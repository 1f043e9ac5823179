// Stand-in for the host platform: reads the application's metadata file (/metadata.json) into entity types.
// Each entry: {"table": "...", "fields": {"name": "kind[:refentity][@column]" or {"entry": {...}}},
// "plugins": [...], "listplugins": [...], "controls": {"key": "class[:list entity]"}}.
// An entity without a table is a plain form.
// "operations": {"key": "save" | "newentry:entry" | "deleteentry:entry"} types an operation (default: its key);
// an entry {"entry": {...}, "rows": n} starts with n rows in each new row of its parent entry.
// Optional: "name" (caption), "app" (application number), "route" (database route key); an entry may name its
// "table"; a mulref's @column names its table; kind localetext is a multi-language text (table + "_l").
// "filters": [list filter panel fields], "listcolumns": [list columns: field paths, or names of text columns plug-ins fill].
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static Map<String, MainEntityType> types;

    private Meta() {
    }

    public static synchronized MainEntityType type(String name) {
        if (types == null) {
            types = load();
        }
        MainEntityType type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("No entity or form in the metadata: " + name);
        }
        return type;
    }

    public static synchronized boolean exists(String name) {
        type("bos_user");
        return types.containsKey(name);
    }

    private static Map<String, MainEntityType> load() {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata.json")) {
            JsonNode root = new ObjectMapper().readTree(in);
            Map<String, MainEntityType> result = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> it = root.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode node = e.getValue();
                MainEntityType type = new MainEntityType(e.getKey());
                if (node.has("table")) {
                    type.setAlias(node.get("table").asText());
                    type.setStored(true);
                }
                if (node.has("name")) {
                    type.setDisplayName(new LocaleString(node.get("name").asText()));
                }
                type.setBizAppNumber(node.path("app").asText(null));
                type.setDBRouteKey(node.path("route").asText(null));
                addFields(type, node.get("fields"));
                node.path("plugins").forEach(p -> type.getPlugins().add(p.asText()));
                node.path("listplugins").forEach(p -> type.getListPlugins().add(p.asText()));
                node.path("controls").fields().forEachRemaining(c -> type.getControls().put(c.getKey(), c.getValue().asText()));
                node.path("operations").fields().forEachRemaining(o -> type.getOperations().put(o.getKey(), o.getValue().asText()));
                node.path("filters").forEach(f -> type.getFilterColumns().add(f.asText()));
                node.path("listcolumns").forEach(c -> type.getListColumns().add(c.asText()));
                result.put(e.getKey(), type);
            }
            return result;
        } catch (IOException ex) {
            throw new IllegalStateException("metadata.json cannot be read", ex);
        }
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        if (fields == null) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = f.getKey();
            if (f.getValue().isObject()) {
                DynamicProperty entry = new DynamicProperty(name, null, "entry", null);
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.setAlias(f.getValue().path("table").asText(null));
                rowType.setParent(type);
                addFields(rowType, f.getValue().get("entry"));
                entry.setItemType(rowType);
                entry.setDefaultRows(f.getValue().path("rows").asInt(0));
                type.addProperty(entry);
                continue;
            }
            String spec = f.getValue().asText();
            String column = null;
            int at = spec.indexOf('@');
            if (at >= 0) {
                column = spec.substring(at + 1);
                spec = spec.substring(0, at);
            }
            String ref = null;
            int colon = spec.indexOf(':');
            if (colon >= 0) {
                ref = spec.substring(colon + 1);
                spec = spec.substring(0, colon);
            }
            DynamicProperty property = "ref".equals(spec) ? new BasedataProp(name, column, ref)
                    : "mulref".equals(spec) ? new MulBasedataProp(name, column, ref)
                    : "localetext".equals(spec) ? new DynamicLocaleProperty(name, column) : new DynamicProperty(name, column, spec, ref);
            if ("localetext".equals(spec)) {
                property.setItemType(new DynamicObjectType(name));
                property.getItemType().setAlias(type.getAlias() == null ? null : type.getAlias() + "_l");
            }
            if ("mulref".equals(spec)) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.setAlias(column);
                rowType.addProperty(new DynamicProperty("fbasedataid", null, "ref", ref));
                property.setItemType(rowType);
            }
            type.addProperty(property);
        }
    }
}
