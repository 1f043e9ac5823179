/*
 * Builds organisation trees for a TreeView and keeps a JSON copy of the whole tree in the page
 * cache, under the control key plus _tree. Later requests can then find nodes without reading the
 * control. build writes the cache. getTreeNode deserialises the copy and searches it with
 * getNodeList, a pre-order walk. The root has id -1 and is always in the cached copy, even when it
 * is not shown.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具：建树、在页面缓存中保存整棵树、按 id 取节点
 */
public class TreeUtils {
    /** 根节点 id */
    public static final String ROOT_ID = "-1";
    private static final String CACHE_SUFFIX = "_tree";

    private TreeUtils() {
    }

    /** 组织列表（id、name、parentid），按编码排序 */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query("bos_org", "id,name,parent.id as parentid", null, "number");
    }

    /** 按 parentid 建树，上级不在列表中的节点为顶层节点；withRoot 时顶层节点挂在根节点（-1）下 */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean withRoot) {
        // Mapping each id to its node lets every node find its parent in one pass; a node whose
        // parentid is missing from the list, or null, hangs under the root.
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        TreeNode root = new TreeNode();
        root.setId(ROOT_ID);
        root.setText(ResManager.loadKDString("全部", "TreeUtils_0", "taxc-tctrc-common"));
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.getParentid());
            (parent == null ? root : parent).addChild(node);
        }
        // The tree is cached with its root even when withRoot is false, so getTreeNode can look up
        // -1 in either case.
        pageCache.put(treeView.getKey() + CACHE_SUFFIX, SerializationUtils.toJsonString(root));
        if (withRoot) {
            treeView.addNode(root);
        } else if (root.getChildren() != null) {
            root.getChildren().forEach(treeView::addNode);
        }
    }

    /** 缓存的树中该 id 的节点（带其下级），没有时为 null */
    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        String json = pageCache.get(treeView.getKey() + CACHE_SUFFIX);
        if (json == null) {
            return null;
        }
        // Each lookup deserialises the whole tree and scans it in order; the node returned is a
        // new object, so changing it leaves the cache untouched.
        for (TreeNode node : getNodeList(SerializationUtils.fromJsonString(json, TreeNode.class))) {
            if (node.getId().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /** 节点及其全部下级，先序 */
    public static List<TreeNode> getNodeList(TreeNode node) {
        List<TreeNode> result = new ArrayList<>();
        result.add(node);
        if (node.getChildren() != null) {
            // Recursive pre-order: a node's descendants come before its later siblings, and the
            // depth is limited by the call stack.
            node.getChildren().forEach(child -> result.addAll(getNodeList(child)));
        }
        return result;
    }
}
