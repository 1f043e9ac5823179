// Stand-in for the host platform: the metadata of a control built at run time; createControl gives
// what the client draws: its key and the properties set.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    public void setHeight(LocaleString height) {
        props.put("height", String.valueOf(height));
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setStyle(Style style) {
        props.put("margin", style.getMargin() == null ? null : style.getMargin().toString());
        if (style.getPadding() != null) {
            props.put("padding", style.getPadding().toString());
        }
        if (style.getBorder() != null) {
            props.put("border", style.getBorder());
        }
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }
}
