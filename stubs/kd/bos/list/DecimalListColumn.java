// Stand-in for the host platform: a list column of numbers.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;
    private ListColumnContext context;
    private boolean columnOrderAndFilter = true;
    private Object userConfigColumnSettings;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public void setUserConfigColumnSettings(Object userConfigColumnSettings) {
        this.userConfigColumnSettings = userConfigColumnSettings;
    }
}
