// Stand-in for the host platform: a reference (base data) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String alias, String refEntity) {
        super(name, alias, "ref", refEntity);
    }

    /** The type of the referenced entity. */
    public IDataEntityType getComplexType() {
        return Meta.type(getRefEntity());
    }
}
