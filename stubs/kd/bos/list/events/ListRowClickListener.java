// Stand-in for the host platform: listens to the row clicks of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
}
