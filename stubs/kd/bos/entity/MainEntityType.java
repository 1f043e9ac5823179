// Stand-in for the host platform: an entity or form of the metadata file, with its plug-ins.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private boolean stored;
    private String bizAppNumber;
    private String dbRouteKey;
    private final List<String> filterColumns = new ArrayList<>();
    private final List<String> listColumns = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Class names of the form or bill plug-ins, in order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Class names of the list plug-ins, in order. */
    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Class names of the page's controls by key; a key not named here is a plain Control. */
    public Map<String, String> getControls() {
        return controls;
    }

    /** Whether the entity has a table; a plain form has none. */
    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** The type of each operation by key ("save", "newentry:entry", "deleteentry:entry"). */
    public Map<String, String> getOperations() {
        return operations;
    }

    /** The number of the application the entity belongs to. */
    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The route key of the database the entity's tables are in. */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The entity and its entries (at any depth) by name, the entity first. */
    public Map<String, IDataEntityType> getAllEntities() {
        Map<String, IDataEntityType> all = new LinkedHashMap<>();
        addEntities(this, all);
        return all;
    }

    private static void addEntities(DynamicObjectType type, Map<String, IDataEntityType> all) {
        all.put(type.getName(), type);
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                addEntities(p.getItemType(), all);
            }
        }
    }

    /** The fields of the list's filter panel. */
    public List<String> getFilterColumns() {
        return filterColumns;
    }

    /** The designed columns of the list; none: the list shows every field. */
    public List<String> getListColumns() {
        return listColumns;
    }
}
