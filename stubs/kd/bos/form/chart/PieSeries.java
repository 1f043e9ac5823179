// Stand-in for the host platform: the slices of a pie chart.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieSeries extends Series {
    private final List<ItemValue> data = new ArrayList<>();
    private final Map<String, Object> itemNormalStyle = new HashMap<>();

    PieSeries(String name) {
        super(name);
        getValues().put("data", data);
    }

    public void setRadius(String inner, String outer) {
        getValues().put("radius", new String[]{inner, outer});
    }

    public void addData(ItemValue item) {
        data.add(item);
    }

    public Map<String, Object> getItemNormalStyle() {
        return itemNormalStyle;
    }
}
