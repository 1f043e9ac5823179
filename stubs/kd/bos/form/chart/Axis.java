// Stand-in for the host platform: an axis of a chart, with its categories and display properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final AxisType type;
    private List<String> categorys;
    private final Map<String, Object> props = new HashMap<>();

    public Axis(AxisType type) {
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = Arrays.asList(categorys);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return type + (categorys == null ? "" : " " + categorys);
    }
}
