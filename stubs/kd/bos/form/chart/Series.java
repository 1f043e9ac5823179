// Stand-in for the host platform: a series of a chart; its properties as the client receives them.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final Map<String, Object> values = new LinkedHashMap<>();

    Series(String name) {
        values.put("name", name);
    }

    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.get("name") + ": " + values.get("data");
    }
}
