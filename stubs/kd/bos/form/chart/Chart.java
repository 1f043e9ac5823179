// Stand-in for the host platform: a chart control; refresh() shows its title and series as the page draws them.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    protected final Map<String, Object> props = new HashMap<>();
    private LocaleString name;

    public void clearData() {
        series.clear();
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        props.put("titleAlign", x + " " + y);
    }

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    protected String title() {
        return name == null ? "" : name.toString().replace("\n", " ");
    }

    public void refresh() {
        record("chart " + getKey() + ": " + title());
        for (Series s : series) {
            record("chart " + getKey() + " series " + s);
        }
    }
}
