/*
 * Searches the organisation tree that TreeUtils cached in the page cache, then steps through the
 * hits. searchMember writes two cache entries: the hit ids as JSON and the current index.
 * getLeftOrRight reads that index and moves it, so searchMember must run first. The cache keys are
 * fixed, so every tree on one page shares them and the last search wins. Numbers come from
 * bos_org; names come from the node text.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树搜索：按编码或名称找到的节点存入页面缓存，依次聚焦（上一个、下一个）
 */
public class SearchUtil {
    private static final String RESULT_LIST = "_resultlist";
    private static final String RESULT_INDEX = "_resultindex";

    private SearchUtil() {
    }

    /**
     * 在树中找编码或名称含该文本（exact 时等于该文本）的组织，不分大小写，聚焦第一个
     *
     * @param treeKey 树控件标识（即 treeView）
     */
    public static void searchMember(String text, boolean exact, IFormView view, IPageCache pageCache, TreeView treeView, String treeKey) {
        // The root is read from the cached tree, not from the control, so TreeUtils.build must
        // have cached it; without a cached tree there are no nodes and nothing is found.
        TreeNode root = TreeUtils.getTreeNode(pageCache, treeView, TreeUtils.ROOT_ID);
        List<TreeNode> nodes = root == null ? new ArrayList<>() : TreeUtils.getNodeList(root);
        // The synthetic root -1 is not an organisation, so it is removed before the ids are parsed
        // with Long.valueOf.
        nodes.removeIf(n -> TreeUtils.ROOT_ID.equals(n.getId()));
        List<Long> ids = nodes.stream().map(n -> Long.valueOf(n.getId())).collect(Collectors.toList());
        Map<String, String> numbers = new HashMap<>(ids.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{new QFilter("id", "in", ids)})) {
            numbers.put(org.getString("id"), org.getString("number"));
        }
        // A node matches on its organisation number or on its display text.
        List<String> hits = nodes.stream()
                .filter(n -> matches(numbers.get(n.getId()), text, exact) || matches(n.getText(), text, exact))
                .map(TreeNode::getId).collect(Collectors.toList());
        if (hits.isEmpty()) {
            // Clearing the list makes a later previous or next click ask for a new search instead
            // of walking stale hits.
            pageCache.remove(RESULT_LIST);
            view.showTipNotification(String.format(ResManager.loadKDString("没有编码或名称含“%s”的组织。", "SearchUtil_0", "taxc-tctrc-common"), text));
            return;
        }
        pageCache.put(RESULT_LIST, SerializationUtils.toJsonString(hits));
        // Index 0 points at the first hit, which is focused right away.
        pageCache.put(RESULT_INDEX, "0");
        treeView.focusNode(TreeUtils.getTreeNode(pageCache, treeView, hits.get(0)));
    }

    /** 聚焦上一个（btns[0]）或下一个（btns[1]）搜索结果；到头时提示 */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String sourceKey, TreeView treeView, String[] btns, String treeKey) {
        String json = pageCache.get(RESULT_LIST);
        if (json == null) {
            view.showTipNotification(ResManager.loadKDString("请先输入编码或名称搜索。", "SearchUtil_1", "taxc-tctrc-common"));
            return;
        }
        List<String> hits = SerializationUtils.fromJsonStringToList(json, String.class);
        // btns[0] steps back and any other source steps forward, e.g. at index 0 with 3 hits,
        // previous gives -1 and shows only the tip, while next gives 1.
        int index = Integer.parseInt(pageCache.get(RESULT_INDEX)) + (btns[0].equals(sourceKey) ? -1 : 1);
        if (index < 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一个。", "SearchUtil_2", "taxc-tctrc-common"));
            return;
        }
        if (index >= hits.size()) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一个。", "SearchUtil_3", "taxc-tctrc-common"));
            return;
        }
        // The index is saved only after both bound checks, so a rejected move keeps the current
        // position.
        pageCache.put(RESULT_INDEX, String.valueOf(index));
        treeView.focusNode(TreeUtils.getTreeNode(pageCache, treeView, hits.get(index)));
    }

    private static boolean matches(String value, String text, boolean exact) {
        if (value == null) {
            return false;
        }
        // The value is lower-cased but text is compared as given, so a case-insensitive match
        // needs text that is already lower case; exact compares the whole string, otherwise a
        // substring is enough.
        String lower = value.toLowerCase();
        return exact ? lower.equals(text) : lower.contains(text);
    }
}
