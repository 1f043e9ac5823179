// Stand-in for the host platform: listens for row clicks of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
}
