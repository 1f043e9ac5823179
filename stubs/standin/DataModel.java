// Stand-in for the host platform: a page's data object, typed by the form; setValue fires propertyChanged.
// An entry inside an entry row is read and written in the current row of its parent entry.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private boolean loaded;
    private boolean changed;
    private int initDepth;

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Puts a stored object in as the page's data (a loaded bill). */
    public void load(DynamicObject stored) {
        this.data = stored;
        this.loaded = true;
    }

    /** The entry holding the field, or null for a header field (the primary key "id" among them). */
    private String entryOf(String key) {
        if (type.getProperty(key) != null || "id".equals(key)) {
            return null;
        }
        String entry = entryOf(type, key);
        if (entry == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return entry;
    }

    private static String entryOf(DynamicObjectType owner, String key) {
        for (DynamicProperty p : owner.getProperties()) {
            if ("entry".equals(p.getKind())) {
                String inner = p.getItemType().getProperty(key) != null ? p.getName() : entryOf(p.getItemType(), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryEntity(entry).get(row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object old = owner.get(key);
        owner.set(key, value);
        changed = true;
        if (initDepth == 0) {
            ChangeData change = new ChangeData(row, owner, old, owner.get(key));
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[]{change})));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : ((DynamicProperty) getProperty(entry)).getItemType().getProperty(key);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
            for (int i = 0; "entry".equals(p.getKind()) && i < p.getDefaultRows(); i++) {
                row.getDynamicObjectCollection(p.getName()).addNew();
            }
        }
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            AfterAddRowEventArgs e = new AfterAddRowEventArgs(getProperty(entryKey), new RowDataEntity[]{new RowDataEntity(index, row)});
            view.fire(p -> p.afterAddRow(e));
        }
        return index;
    }

    /** Deletes the rows and then tells the plug-ins once. */
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        currentRows.remove(entryKey);
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(getProperty(entryKey));
        view.fire(p -> p.afterDeleteRow(e));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int row = getEntryCurrentRowIndex(parent);
        return row < parents.size() ? parents.get(row).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(((DynamicProperty) getProperty(entryKey)).getItemType());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    /** Sets a field of a row of an entry inside the given row of its parent entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = entryOf(entryOf(key));
        int current = getEntryCurrentRowIndex(parent);
        currentRows.put(parent, parentRow);
        setValue(key, value, row);
        currentRows.put(parent, current);
    }

    /** New, empty data, as for a page opened again. */
    public void reset() {
        data = new DynamicObject(type);
        currentRows.clear();
    }
}
