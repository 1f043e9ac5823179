// Stand-in for the host platform: the base of list columns; a hidden column (visible 0) is not shown.
package kd.bos.list;

public abstract class AbstractListColumn implements IListColumn {
    private int visible = 1;

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
