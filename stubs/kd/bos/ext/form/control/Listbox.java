// Stand-in for the host platform: a list box; the page shows its items, the host clicks one.
package kd.bos.ext.form.control;

import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    public void addListboxClickListener(ListboxClickListener listener) {
        listen(listener);
    }

    public void addItems(List<ListboxItem> items) {
        record("list box " + getKey() + ": " + items);
    }
}
