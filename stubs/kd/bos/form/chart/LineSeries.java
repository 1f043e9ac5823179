// Stand-in for the host platform: a line of a point-line chart.
package kd.bos.form.chart;

import java.util.Arrays;

public class LineSeries extends Series {
    LineSeries(String name) {
        super(name);
    }

    public void setItemColor(String color) {
        getValues().put("color", color);
    }

    public void setData(Number[] data) {
        getValues().put("data", Arrays.asList(data));
    }

    @Override
    public String toString() {
        return getValues().get("name") + " " + getValues().get("color") + ": " + getValues().get("data");
    }
}
