// Stand-in for the host platform: an operation is about to run; a cancel stops it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs {
    private final FormOperate source;
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The rows selected in the list the operation runs on. */
    public ListSelectedRowCollection getListSelectedData() {
        return source.getListSelectedData();
    }
}
