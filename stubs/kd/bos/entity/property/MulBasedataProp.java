// Stand-in for the host platform: a multi-reference field; its rows {fbasedataid} are its item type, kept in its own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String alias, String refEntity) {
        super(name, alias, "mulref", refEntity);
    }
}
