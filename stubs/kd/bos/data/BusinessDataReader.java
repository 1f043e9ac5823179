// Stand-in for the host platform: reads a data object of a type by its primary key from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.find(type.getName(), pk);
    }
}
