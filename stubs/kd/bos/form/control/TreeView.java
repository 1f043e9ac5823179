// Stand-in for the host platform: a tree; the page shows the nodes added and the focused one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("tree " + getKey() + ": " + node);
    }

    public void focusNode(TreeNode node) {
        record("tree " + getKey() + " focus: " + node.getId() + " " + node.getText());
    }
}
