// Stand-in for the host platform: a list column showing a field (or a path) of the rows.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key) {
        super(key);
    }
}
