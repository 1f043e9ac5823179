// Stand-in for the host platform: the event of a page's new data being created.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
