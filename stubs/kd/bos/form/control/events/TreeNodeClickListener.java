// Stand-in for the host platform: listens to node clicks of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
