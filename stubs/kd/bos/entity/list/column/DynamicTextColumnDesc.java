// Stand-in for the host platform: a list column of text that is no field of the rows; plug-ins fill it.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
