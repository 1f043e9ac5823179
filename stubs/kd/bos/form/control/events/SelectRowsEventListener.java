// Stand-in for the host platform: listens to changes of a grid's selected rows.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
