// Stand-in for the host platform: a click on a point of a chart: its series and its category.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String seriesName;
    private final String name;

    public ChartClickEvent(Object source, String seriesName, String name) {
        super(source);
        this.seriesName = seriesName;
        this.name = name;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getName() {
        return name;
    }
}
