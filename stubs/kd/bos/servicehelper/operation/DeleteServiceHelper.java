// Stand-in for the host platform: deletes the stored objects of an entity that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.load(entityName, filters, null)) {
            Store.delete(entityName, obj.getPkValue());
            count++;
        }
        return count;
    }
}
