// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }
}
