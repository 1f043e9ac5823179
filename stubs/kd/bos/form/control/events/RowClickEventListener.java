// Stand-in for the host platform: listens to row clicks of an entry grid (the stand-in's grids raise none).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
