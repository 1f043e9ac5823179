// Stand-in for the host platform: listens to clicks on list box items.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
