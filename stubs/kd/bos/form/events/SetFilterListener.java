// Stand-in for the host platform: listens to a list's setFilter.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent evt);
}
