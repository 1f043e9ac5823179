/*
 * Drives a form where the user picks rows from a bill list that is narrowed by an org tree and by
 * query-container fields. The tree is built from the org lists when new data is created, and
 * rebuilt after a child form closes. Clicking a node stores its id and text in the page cache and
 * filters the list by the ids of that node's subtree. The search box and the previous/next buttons
 * find tree nodes through SearchUtil and the page cache. Save hands the selected rows back to the
 * parent form, and view status hides the editing controls.
 */
package kd.taxc.tctrc.formplugin.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.common.enums.OrgQueryContainerEnum;
import kd.taxc.tctrc.common.helper.TaxcMainServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.SearchUtil;
import kd.taxc.tctrc.common.util.TreeUtils;
import kd.taxc.tctrc.common.util.biz.BizCommomUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 风险分配组织树
 *
 */
public class TctrcRiskAssignOrgPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ListRowClickListener, IListPlugin {

    private Log logger = LogFactory.getLog(TctrcRiskAssignOrgPlugin.class);
    /**
     * Key of the org tree control, also passed to SearchUtil so it can locate the same tree.
     */
    private static String TREE_ORG = "treeviewap";
    /**
     * Page-cache key for the id of the node clicked last; it is written before the node lookup, so
     * it changes even when the lookup fails.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    /**
     * Page-cache key for the text of the node clicked last, written only when the node is found.
     */
    private static final String ORG_NAME = "ORG_NAME";
    /**
     * Id of the tree root; clicking it clears the org filter instead of listing every id.
     */
    private static final String ROOT_ID = "-1";

    @Override
    public void initialize() {
        // Hooking setFilter to the bill list makes every list query carry the org restriction
        // taken from the query-container fields.
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
    }

    public void beforeBindData(EventObject e) {
        // Runs before binding so visibility already matches the open status when the form is first
        // shown.
        setVisible();
    }

    private void setVisible(){
        // In VIEW status the left panels and the save and cancel buttons are hidden and only close
        // is shown; in any other status close is hidden instead.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)){
            getView().setVisible(Boolean.FALSE,"flexpanelap3","splitpanelap_left","btncancel","save");
            getView().setVisible(Boolean.TRUE,"close");
        }else {
            getView().setVisible(Boolean.FALSE,"close");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Search search = this.getControl("entitysearchap");
        IFormView view = getView();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getControl(TREE_ORG);
        // 侦听回车事件
        search.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                // The text is lowercased and trimmed before matching; for example " ORG01 " is
                // searched as "org01".
                SearchUtil.searchMember(event.getText().toLowerCase().trim(), false, view, pageCache, treeView, TREE_ORG);
            } else {
                // Empty input clears the cached search results before the tip is shown.
                getPageCache().put("_resultlist", null);
                getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "TctrcRiskAssignOrgPlugin_0", "taxc-tctrc-formplugin"));
            }
        });
        //树节点侦听
        TreeView tree = (TreeView) getView().getControl(TREE_ORG);
        // The tree is fetched a second time here by the same key; this registration is what routes
        // clicks to treeNodeClick.
        tree.addTreeNodeClickListener(this);
        //添加按钮侦听
        this.addClickListeners("searchbefore", "searchnext", "concel", "save");
    }

    public void createNewData(BizDataEventArgs e) {
        // New data triggers the first tree build; closedCallBack triggers every later one.
        loadTree();
    }

    /**
     * 树数据加载
     */
    public void loadTree() {
        // Each org row becomes a node with its parent id, its name as text and its status stored
        // as the node type, so TreeUtils.build can link children to parents.
        List<TreeNode> orgNodeList = new ArrayList<>();
        //获取左侧组织列表
        DynamicObjectCollection collection = TreeUtils.getOrgLists();
        if (collection != null) {
            for (DynamicObject entry : collection) {
                String orgId = entry.getString("id");
                String orgName = entry.getString("name");
                String parentid = entry.getString("parentid");
                String status = entry.getString("status");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(orgId);
                leftRoot.setText(orgName);
                leftRoot.setType(status);
                orgNodeList.add(leftRoot);
            }
        }
        TreeView treeView = (TreeView) getView().getControl(TREE_ORG);
        // Old nodes are removed first so that a reload, for example after closedCallBack, does not
        // add the orgs a second time.
        treeView.deleteAllNodes();
        TreeUtils.build(treeView, orgNodeList, getPageCache(), true);
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        if (EmptyCheckUtils.isNotEmpty(customMap)) {
            // The parameter goes through String.valueOf and Integer.parseInt, so a number or a
            // numeric string both work; a non-numeric value throws NumberFormatException.
            if (EmptyCheckUtils.isNotEmpty(customMap.get("operationStatus")) && OperationStatus.VIEW.getValue() == Integer.parseInt(String.valueOf(customMap.get("operationStatus")))) {
                getView().setVisible(Boolean.FALSE, "save");
            }
        }
        //显示标题参数
        String title = (String) customMap.get("title");
        // A title custom parameter, when given, replaces the text of the title label.
        if (null != title) {
            Label labelAp = getControl("title");
            labelAp.setText(title);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Closing any child form reloads the whole tree, so org changes made there show up.
        loadTree();
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked id is cached first; the node itself is then resolved from the page cache and
        // the tree.
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = getPageCache();
        pageCache.put(CURRENT_NODE, nodeId);
        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        if (treeNode == null) {
            return;
        }
        getPageCache().put(ORG_NAME, treeNode.getText());
        BillList billList = this.getControl("billlistap");
        //当前节点及其下级组织id
        List<TreeNode> childNodesList = TreeUtils.getNodeList(treeNode);
        List<String> idList = new ArrayList<>(childNodesList.size());
        // The filter uses every id that TreeUtils.getNodeList returns; for example, if it returns
        // nodes "100", "101" and "102", the list is limited to org.id in [100, 101, 102].
        childNodesList.forEach(node -> idList.add(node.getId()));
        // For the root node the org filter of an earlier node is cleared before the refresh.
        if (!ROOT_ID.equals(treeNode.getId())) {
            // Each node id is parsed as a Long, so a non-numeric id throws NumberFormatException.
            QFilter qFilter = new QFilter("org.id", "in", idList.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList()));
            billList.setFilter(qFilter);
        } else {
            billList.setFilter(null);
        }
        billList.refresh();
        // Save is hidden again after the refresh when the form was opened with the VIEW operation
        // status as a custom parameter.
        if (OperationStatus.VIEW == getView().getFormShowParameter().getCustomParam("operationStatus")) {
            getView().setVisible(Boolean.FALSE, "save");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only fields that OrgQueryContainerEnum maps to a code react; any other change is
        // ignored.
        OrgQueryContainerEnum queryContainerEnum = OrgQueryContainerEnum.getEnumByCode(key);
        if (EmptyCheckUtils.isNotEmpty(queryContainerEnum)){
            // Only the first entry of the change set is read.
            Object newVal = e.getChangeSet()[0].getNewValue();
            List newVals = null;
            if (EmptyCheckUtils.isNotEmpty(newVal)){
                if (newVal instanceof DynamicObjectCollection){
                    DynamicObjectCollection dys = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                    // For a multi-select value, each row's second property holds the referenced
                    // object, and its id is collected.
                    newVals = BizCommomUtil.getListValByDynamicObjectCollection(dys, v->((DynamicObject) v.get(1)).getLong("id"));
                }else {
                    // A plain value is split on commas and empty parts are dropped; for example
                    // "1,,2" gives ["1", "2"].
                    newVals = Arrays.stream(String.valueOf(newVal).split(",")).filter(v-> EmptyCheckUtils.isNotEmpty(v)).collect(Collectors.toList());
                }
            }
            QFilter qFilter = OrgQueryContainerEnum.getQFilter(queryContainerEnum, newVals, this.getView());
            BillList billListap = this.getControl("billlistap");
            if (EmptyCheckUtils.isNotEmpty(qFilter)){
                // The enum's filter is used to look up org rows, whose orgid values then filter
                // the bill list.
                DynamicObjectCollection dynamicObjects = TaxcMainServiceHelper.queryDiy(new QFilter[]{qFilter}, TaxcMainServiceHelper.selectFields5);
                if (EmptyCheckUtils.isNotEmpty(dynamicObjects)){
                    List<String> orgids = BizCommomUtil.getListValByDynamicObjectCollection(dynamicObjects, v-> v.getString("orgid"));
                    QFilter qFilter1 = new QFilter("org.id", "in", orgids.stream().map(v-> Long.parseLong(v)).collect(Collectors.toList()));
                    billListap.setFilter(qFilter1);
                    billListap.refresh();
                }else {
                    // When the lookup finds no orgs, a filter on one fixed id is set rather than
                    // clearing the filter.
                    QFilter qFilter1 = new QFilter("org.id", "in", -1243445L);
                    billListap.setFilter(qFilter1);
                    billListap.refresh();
                }
            }else {
                // With no filter from the enum, the list keeps its current filter and is only
                // refreshed; setFilter still applies to the new query.
                billListap.refresh();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        // The cancel button's key is "concel", which matches the key registered in
        // registerListener.
        if ("concel".equals(sourceKey)) {
            this.getView().close();
        } else if ("save".equals(sourceKey)) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // Save returns nothing and keeps the form open until at least one list row is
            // selected.
            if (CollectionUtils.isEmpty(selectedRows)){
                getView().showMessage(ResManager.loadKDString("没有选中行", "TctrcRiskAssignOrgPlugin_2", "taxc-tctrc-formplugin"));
            }else {
                this.getView().returnDataToParent(selectedRows);
                this.getView().close();
            }
        } else if ("searchbefore".equals(sourceKey) || "searchnext".equals(sourceKey)) {
            String[] btns = {"searchbefore", "searchnext"};
            // Both buttons go through SearchUtil, which steps through the search results cached by
            // the Enter listener.
            SearchUtil.getLeftOrRight(getPageCache(), this.getView(), sourceKey, (TreeView) this.getControl("treeviewap"), btns, "treeviewap");
        }
    }


    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Called for each list query: the filter is built from the view alone, with no enum and no
     * values.
     */
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = OrgQueryContainerEnum.getQFilter(null, null, this.getView());
        if (EmptyCheckUtils.isNotEmpty(qFilter)){
            DynamicObjectCollection dynamicObjects = TaxcMainServiceHelper.queryDiy(new QFilter[]{qFilter}, TaxcMainServiceHelper.selectFields5);
            List<String> orgids = BizCommomUtil.getListValByDynamicObjectCollection(dynamicObjects, v-> v.getString("orgid"));
            // An empty lookup result still adds an in-filter, with an empty id list.
            QFilter qFilter1 = new QFilter("org.id", "in", orgids.stream().map(v-> Long.parseLong(v)).collect(Collectors.toList()));
            e.getQFilters().add(qFilter1);
        }

    }
}
