// Stand-in for the host platform: the save operation of a bill.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, String entityId, ListSelectedRowCollection listSelectedData) {
        super(operateKey, entityId, listSelectedData);
    }
}
