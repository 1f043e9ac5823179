// Stand-in for the host platform: a property of a DynamicObjectType, read from the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    /** text, long, int, decimal, date, boolean, ref, mulref or entry. */
    private final String kind;
    /** The referenced entity of a ref or mulref. */
    private final String refEntity;
    /** The row type of an entry or a mulref. */
    private DynamicObjectType itemType;
    /** The rows an entry starts with in a new row of its parent entry. */
    private int defaultRows;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String alias, String kind, String refEntity) {
        this.name = name;
        this.alias = alias == null ? name : alias;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The property's caption: its name (the metadata file gives no field captions). */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
