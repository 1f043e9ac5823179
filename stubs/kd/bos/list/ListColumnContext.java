// Stand-in for the host platform: the fields a list column reads.
package kd.bos.list;

import java.util.List;

public class ListColumnContext {
    private final List<String> fieldKeys;
    private final boolean locked;

    public ListColumnContext(List<String> fieldKeys, boolean locked) {
        this.fieldKeys = fieldKeys;
        this.locked = locked;
    }
}
