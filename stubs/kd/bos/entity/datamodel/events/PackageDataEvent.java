// Stand-in for the host platform: a list cell about to be shown; its source is the column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, Object rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
