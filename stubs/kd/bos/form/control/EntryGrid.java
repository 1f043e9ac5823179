// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }

    /** Sets a property of a column (its header...); the page shows it. */
    public void setColumnProperty(String key, String property, Object value) {
        record("column " + key + " " + property + ": " + value);
    }
}
