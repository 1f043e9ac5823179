// Stand-in for the host platform: a combo box; the options set are recorded as the page shows them.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    /**
     * Only recorded here; the platform updates the client's options.
     */
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + "=" + item.getCaption());
        }
        record("options " + getKey() + ": " + shown);
    }
}
