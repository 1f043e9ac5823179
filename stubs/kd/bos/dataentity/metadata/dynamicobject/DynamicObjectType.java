// Stand-in for the host platform: the type of a DynamicObject, with its properties in order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Keeps properties in the order they were added, and a name added again replaces the old property
 * in place. addProperty makes this type the property's parent. Being free only lets objects of the
 * type take names it does not define.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    /** A free type (a query row) takes any property it is given. */
    private final boolean free;

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean free) {
        this.name = name;
        this.free = free;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p == null && name != null) {
            // Field names are matched regardless of case, as the platform's are.
            p = properties.values().stream().filter(q -> q.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        return p;
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
        property.setParent(this);
    }

    public boolean isFree() {
        return free;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
