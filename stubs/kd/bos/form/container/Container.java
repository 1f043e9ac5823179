// Stand-in for the host platform: a container (panel) of a page; controls added to it at run time are recorded.
package kd.bos.form.container;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            Map<String, Object> shown = new LinkedHashMap<>(item);
            shown.remove("key");
            record("container " + getKey() + " adds " + shown);
        }
    }

    public void deleteControls(String... keys) {
        record("container " + getKey() + " removes " + keys.length + " controls");
    }
}
