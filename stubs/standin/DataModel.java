// Stand-in for the host platform: a page's data object, typed by the form; setValue fires propertyChanged.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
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

    /** The entry holding the field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind()) && p.getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("No field " + key + " in " + type.getName());
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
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
        return entry == null ? type.getProperty(key) : type.getProperty(entry).getItemType().getProperty(key);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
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

    /** New, empty data, as for a page opened again. */
    public void reset() {
        data = new DynamicObject(type);
        currentRows.clear();
    }
}
