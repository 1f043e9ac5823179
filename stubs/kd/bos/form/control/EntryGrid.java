// Stand-in for the host platform: the grid of an entry; its selected row is the entry's current row.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import standin.DataModel;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        listen(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects the rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            ((DataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** Tells the selection listeners that the selection changed. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent event = new SelectRowsEvent(this, newRows);
        listeners(SelectRowsEventListener.class).forEach(l -> l.selectRowsChange(event));
    }

    /** Sets a property of a column (its header...); the page shows it. */
    public void setColumnProperty(String key, String property, Object value) {
        record("column " + key + " " + property + ": " + value);
    }
}
