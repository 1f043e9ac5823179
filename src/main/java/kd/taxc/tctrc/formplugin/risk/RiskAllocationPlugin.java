/*
 * Drives the form that keeps a tax organisation's risk-sharing plans. Picking an organisation
 * reopens the form in place, either loaded with that organisation's tctrc_risk_assign record or as
 * a new one. Plans sit in a card entry. The selected card index is kept in the page cache so
 * afterBindData can reselect it, and each selection change copies the plan's name into planname,
 * while edits to planname are written back to the selected plan row. Save is checked plan by plan
 * in beforeDoOperation; after a successful save the reloaded record goes to an asynchronous task.
 */
package kd.taxc.tctrc.formplugin.risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;
import kd.taxc.tctrc.business.riskassign.RiskAssignBusiness;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.task.RiskSharingDoCalTask;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.OrgUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 组织风险共担方案表单插件
 *
 */
public class RiskAllocationPlugin extends AbstractFormPlugin implements SelectRowsEventListener, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Used only to log the start of the asynchronous submission after a successful save.
     */
    private static final Log LOGGER = LogFactory.getLog(RiskAllocationPlugin.class);

    /**
     * 方案卡片分录标识
     */
    private static final String CARD_ENTRY_SCHEME_SIGN = "planentity";
    /**
     * 组织预览按钮标识
     */
    private static final String LABEL_PREVIEW_ORG_SIGN = "label_previeworg";
    /**
     * 风险选择按钮标识
     */
    private static final String OPERATE_SELECT_RISK_CODE = "selectrisk";
    /**
     * 保存按钮标识
     */
    private static final String OPERATE_SAVE_CODE = "save";
    /**
     * 新建方案按钮标识
     */
    private static final String OPERATE_NEW_PLAN_CODE = "newplan";
    /**
     * 删除方案按钮标识
     */
    private static final String OPERATE_DELETE_PLAN_CODE = "deleteplan";
    /**
     * 风险列表分录标识
     */
    private static final String ENTRY_GRID_RISK_TABLE_SIGN = "riskentity";
    /**
     * 共享组织标识
     */
    private static final String CARD_FIELD_SELECT_SHARING_ORG_SIGN = "mulsharingorg";
    /**
     * 共享组织属性标识
     */
    private static final String CARD_FIELD_SELECT_SHARING_ORG_ATTR_SIGN = "mulsharingorgattr";
    /**
     * 组织标识
     */
    private static final String FIELD_ORG_SIGN = "org";
    /**
     * 当前选中行缓存Key
     */
    private static final String CACHE_CUR_SELECT_ROW_KEY = "curSelectRowIndex";
    /**
     * 组织风险共担入口实体
     */
    private static final String RISK_ASSIGN_ORG = "tctrc_risk_assign_org";

    /**
     * Registers for selection changes on the plan card entry, so selectRowsChange can cache the
     * new index and refresh planname.
     */
    @Override
    public void initialize() {
        CardEntry cardEntry = this.getControl(CARD_ENTRY_SCHEME_SIGN);
        cardEntry.addSelectRowsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Label clicks arrive in click and risk-grid hyperlinks in hyperLinkClick; the three
        // basedata fields share one beforeF7Select, which branches on the property name.
        addClickListeners(LABEL_PREVIEW_ORG_SIGN);

        EntryGrid entryGrid = this.getControl(ENTRY_GRID_RISK_TABLE_SIGN);
        entryGrid.addHyperClickListener(this);

        BasedataEdit org = this.getControl(FIELD_ORG_SIGN);
        org.addBeforeF7SelectListener(this);

        BasedataEdit sharingOrg = this.getControl(CARD_FIELD_SELECT_SHARING_ORG_SIGN);
        sharingOrg.addBeforeF7SelectListener(this);

        BasedataEdit sharingOrgAttr = this.getControl(CARD_FIELD_SELECT_SHARING_ORG_ATTR_SIGN);
        sharingOrgAttr.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Because initData is called with createNewData true, an organisation with no saved record
        // leaves the fresh new form in place instead of reopening it as another new form.
        Long defaultOrgId = getDefaultOrgId();
        this.getModel().setValue(FIELD_ORG_SIGN, defaultOrgId);
        this.initData(defaultOrgId, true);
    }

    /**
     * 查询默认组织
     * 逻辑：查询组织风险共担模型——模型里创建的组织有权限，则默认为当前组织，否则默认为权限组织
     *
     * @return 默认组织
     */
    private Long getDefaultOrgId() {
        // Candidate organisation ids come from the shown form's app id, the entity
        // tctrc_risk_assign and the same fixed code string that getSubOrgIds passes on.
        List<Long> orgIds = TctrcTaxorgCommonBusiness.queryOrgIdWithPerm(this.getView().getFormShowParameter().getAppId(), "tctrc_risk_assign", "47156aff000000ac");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgId;
        // initData puts an "orgid" custom parameter on the form it opens, so that form starts from
        // the requested organisation instead of the request context's organisation.
        if (customParams.containsKey("orgid")) {
            orgId = Long.parseLong(String.valueOf(customParams.get("orgid")));
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        // Example: requested id 100 with candidates [200, 300] returns 200; with no candidates the
        // result is 0L, which initData treats as no organisation and skips.
        if (orgIds.contains(orgId)) {
            return orgId;
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            return orgIds.get(0);
        }
        return 0L;
    }

    /**
     * 初始化组织风险共担模型
     *
     * @param orgId          组织id
     * @param createNewData  是否为新建数据时调用，是则组织不存在组织风险共担模型时不打开新建页面
     */
    private void initData(Long orgId, boolean createNewData) {
        // 0L is what getDefaultOrgId returns when there is no candidate organisation, so nothing
        // is opened.
        if (orgId == 0L) {
            return;
        }
        // Only the id is loaded; it is needed solely to decide between opening the existing record
        // in EDIT status and opening a new one.
        DynamicObject data = RiskAssignBusiness.queryDataByOrgId(orgId, "id");
        BillShowParameter billShowParameter = new BillShowParameter();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("orgid", orgId);
        billShowParameter.setCustomParams(customParams);
        if (data != null) {
            billShowParameter.setPkId(data.getLong("id"));
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            // On the new-data path a missing record keeps the current new form, while an
            // organisation change from propertyChanged opens an ADDNEW form.
            if (createNewData) {
                return;
            }
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId("tctrc_risk_assign");
        // Shown in the current form rather than in a new tab or dialog.
        billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The cached index survives rebinding; without a cached value the first plan is selected.
        this.setPageVisible();
        int selectRowIndex;
        if (this.getPageCache().get(CACHE_CUR_SELECT_ROW_KEY) != null) {
            selectRowIndex = Integer.parseInt(this.getPageCache().get(CACHE_CUR_SELECT_ROW_KEY));
        } else {
            selectRowIndex = 0;
        }
        this.selectListRow(selectRowIndex);
    }

    private void setPageVisible() {
        // With plans, the flexdata panel and card entry are shown and the flexnodata and planflex
        // panels hidden; with zero plans the reverse.
        int row = this.getModel().getEntryRowCount(CARD_ENTRY_SCHEME_SIGN);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexdata", CARD_ENTRY_SCHEME_SIGN});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdata", CARD_ENTRY_SCHEME_SIGN});
        }
    }

    /**
     * 选中列表行
     *
     * @param rowIndex 行索引
     */
    private void selectListRow(int rowIndex) {
        CardEntry planCardEntry = this.getControl(CARD_ENTRY_SCHEME_SIGN);
        // With no plans there is nothing to select, so the call returns before touching the card
        // entry.
        int entryCount = this.getModel().getEntryRowCount(CARD_ENTRY_SCHEME_SIGN);
        if (entryCount == 0) {
            return;
        }
        // An index past the end falls back to the first card. Example: cached index 3 with 2 plans
        // gives 3+1 > 2, so card 0 is selected.
        if (rowIndex + 1 > entryCount) {
            rowIndex = 0;
        }
        // The previously selected index is read before selectCard so that selectRowsChanged can
        // report both the old and the new row.
        int nowRow = getCurSelectRowIndex();
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }

    /**
     * 获取当前选中列表行
     *
     * @return 行索引
     */
    protected int getCurSelectRowIndex() {
        // Returns the first selected row of the plan entry, or 0 when nothing is selected.
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl(CARD_ENTRY_SCHEME_SIGN);
        int[] ids = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(ids)) {
            rowIndex = ids[0];
        }
        return rowIndex;
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        // Only the first newly selected row matters; it is cached as a string because the page
        // cache holds strings, and afterBindData parses it back.
        if (CollectionUtils.isNotEmpty(newRows)) {
            Integer newRow = newRows.get(0);
            this.getPageCache().put(CACHE_CUR_SELECT_ROW_KEY, String.valueOf(newRow));
            this.setPlanName(newRow);
        }
    }

    /**
     * 设置当前方案名称
     * @param rowIndex 行号
     */
    private void setPlanName(int rowIndex) {
        // A plan without a name shows the localised default name in planname; a missing row leaves
        // planname unchanged.
        DynamicObject planEntity = this.getModel().getEntryRowEntity(CARD_ENTRY_SCHEME_SIGN, rowIndex);
        if (planEntity != null) {
            String name = planEntity.getString("name");
            this.getModel().setValue("planname", StringUtils.isNotEmpty(name) ? name : getDefaultPlanName());
        }
    }

    /**
     * 获取默认方案名称
     * @return 方案名称
     */
    private String getDefaultPlanName() {
        // Shared by setPlanName and propertyChanged, so an empty plan name is always displayed as
        // this same text.
        return ResManager.loadKDString("共享方案名", "RiskAllocationPlugin_3", "taxc-tctrc-formplugin", new Object[0]);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only additions to the plan card entry are handled; the first added row becomes the
        // selected card.
        if (e.getEntryProp().getName().equals(CARD_ENTRY_SCHEME_SIGN)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                this.selectListRow(rowIndex);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // If a card is still selected after the deletion its name is shown; otherwise the first
        // card is selected, which does nothing once no plans remain.
        if (e.getEntryProp().getName().equals(CARD_ENTRY_SCHEME_SIGN)) {
            CardEntry planCardEntry = this.getControl(CARD_ENTRY_SCHEME_SIGN);
            int[] rowIndexes = planCardEntry.getSelectRows();
            if (rowIndexes.length > 0) {
                this.setPlanName(rowIndexes[0]);
            } else {
                this.selectListRow(0);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();
        // Changing the organisation reopens the form for the new organisation with createNewData
        // false, so an organisation without a record gets an ADDNEW form; clearing the field does
        // nothing.
        if (FIELD_ORG_SIGN.equals(propertyName)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_ORG_SIGN);
            if (org == null) {
                return;
            }
            this.initData(org.getLong("id"), false);
            return;
        }
        // planname is the editable copy of the selected plan's name; without a selected card the
        // edit is not stored anywhere.
        if ("planname".equals(propertyName)) {
            CardEntry planentity = (CardEntry) this.getControl(CARD_ENTRY_SCHEME_SIGN);
            int[] selectRows = planentity.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // Only the first change in the change set is read; a null value is treated as an
                // empty string.
                String newValue = Objects.toString(e.getChangeSet()[0].getNewValue(), "");
                // An emptied name is not stored in the plan row; planname gets the default name
                // back instead.
                if (StringUtils.isEmpty(newValue)) {
                    // 方案名名称为空，赋值默认名称
                    this.getModel().setValue("planname", getDefaultPlanName());
                } else {
                    // The typed name goes into the "name" field of the selected plan row, which is
                    // what save validates.
                    this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Label && LABEL_PREVIEW_ORG_SIGN.equals(((Label) source).getKey())) {
            // The preview needs an organisation, because the candidate list is derived from it as
            // the parent.
            if (!this.verifyOrgHasValue()) {
                return;
            }
            // The sharing organisation attributes are read from the first subentryentity row; each
            // attribute row holds its basedata under fbasedataid.
            DynamicObjectCollection orgAttrEntity = this.getModel().getEntryEntity("subentryentity").get(0).getDynamicObjectCollection(CARD_FIELD_SELECT_SHARING_ORG_ATTR_SIGN);
            List<Long> attrIds = orgAttrEntity.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_ORG_SIGN);
            // Organisations matching the chosen attributes under the current organisation are
            // looked up for tctrc_risk_assign.
            List<Long> previewOrgIds = TctrcTaxorgCommonBusiness.queryOrgIdByOrgAttrAndParentOrg(attrIds, org.getLong("id"), "tctrc_risk_assign");
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            List<Long> structureIds = new ArrayList<>(10);
            if (EmptyCheckUtils.isNotEmpty(previewOrgIds)) {
                // The organisation ids are turned into structure primary keys; blank keys are
                // skipped, and each remaining key is both pre-selected and added to the id filter
                // list.
                List<String> structIds = OrgUtils.getStructurePkidsByOrgId(previewOrgIds.stream().map(String::valueOf).collect(Collectors.toList()));
                structIds.stream().filter(p -> StringUtils.isNotBlank(p)).forEach(p-> {
                    ListSelectedRow row = new ListSelectedRow();
                    structureIds.add(Long.parseLong(p));
                    row.setPrimaryKeyValue(p);
                    listSelectedRowCollection.add(row);
                });
            }
            // A read-only modal list of tctrc_risk_assign_org, 980 by 550 pixels, titled with the
            // localised tax organisation caption.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(RISK_ASSIGN_ORG, true, 2);
            showParameter.setFormId(RISK_ASSIGN_ORG);
            showParameter.setListSelectedRowCollection(listSelectedRowCollection);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("title", ResManager.loadKDString("税务组织", "RiskAllocationPlugin_0", "taxc-tctrc-formplugin", new Object [0]));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("980px");
            styleCss.setHeight("550px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("status", "2");
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            // With no structure ids the list is restricted to id 0 rather than left unfiltered.
            if (CollectionUtils.isNotEmpty(structureIds)) {
                filters.add(new QFilter("id", "in", structureIds.toArray()));
            } else {
                filters.add(new QFilter("id", "in", Collections.singletonList(0L)));
            }
            this.getView().showForm(showParameter);
        }
    }

    private boolean verifyOrgHasValue() {
        DynamicObject org = (DynamicObject)this.getModel().getValue(FIELD_ORG_SIGN);
        // Shows an error notification and returns false when no organisation is chosen; both the
        // preview and the sharing organisation lookup stop on false.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "RiskAllocationPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation is validated; other operations pass through unchecked.
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_ORG_SIGN);
            if (org != null) {
                // An organisation whose status string is "0" blocks the save, and its name is put
                // into the message.
                String orgStatus = TctrcTaxorgCommonBusiness.getOrgStatusById(org.getString("id"));
                if ("0".equals(orgStatus)) {
                    this.showTipAndCancelEvent(String.format(ResManager
                        .loadKDString("%s尚未启用。", "RiskAllocationPlugin_4",
                            "taxc-tctrc-formplugin", new Object[0]),
                        org.getString("name")), args);
                    return;
                }
            }

            // Plans are checked in order and the first failure shows a tip and cancels the save.
            // Example: names "A", "B", "A" fail on the third plan as a duplicate "A"; an empty
            // name is reported by its 1-based position.
            DynamicObjectCollection schemeCollection = this.getModel().getEntryEntity(CARD_ENTRY_SCHEME_SIGN);
            Set<String> schemeNames = new HashSet<>(schemeCollection.size());
            for (int row = 0; row < schemeCollection.size(); row++) {
                DynamicObject scheme = schemeCollection.get(row);
                String schemeName = scheme.getString("name");
                if (StringUtils.isEmpty(schemeName)) {
                    this.showTipAndCancelEvent(String.format(ResManager.loadKDString("第%s个方案名称为空，请修改。",
                        "RiskAllocationPlugin_5", "taxc-tctrc-formplugin", new Object[0]), row + 1), args);
                    return;
                }
                if (schemeNames.contains(schemeName)) {
                    this.showTipAndCancelEvent(String.format(ResManager.loadKDString("方案名称“%s”存在重复，请修改。",
                            "RiskAllocationPlugin_6", "taxc-tctrc-formplugin", new Object[0]), schemeName), args);
                    return;
                }
                schemeNames.add(schemeName);

                DynamicObjectCollection subEntryEntities = scheme.getDynamicObjectCollection("subentryentity");
                // A plan needs a sub entry whose first row has at least one sharing organisation
                // or at least one sharing organisation attribute.
                if (CollectionUtils.isEmpty(subEntryEntities) || (CollectionUtils.isEmpty(subEntryEntities.get(0).getDynamicObjectCollection(CARD_FIELD_SELECT_SHARING_ORG_SIGN))
                    && CollectionUtils.isEmpty(subEntryEntities.get(0).getDynamicObjectCollection(CARD_FIELD_SELECT_SHARING_ORG_ATTR_SIGN)))) {
                    this.showTipAndCancelEvent(String.format(ResManager.loadKDString("方案“%s”配置有误，共享税务组织和共享组织属性都为空，请至少选择一个共享税务组织或者共享组织属性。",
                        "RiskAllocationPlugin_7", "taxc-tctrc-formplugin", new Object[0]), schemeName), args);
                    return;
                }

                // A plan also needs at least one risk row.
                if (CollectionUtils.isEmpty(scheme.getDynamicObjectCollection(ENTRY_GRID_RISK_TABLE_SIGN))) {
                    this.showTipAndCancelEvent(String.format(ResManager.loadKDString("方案“%s”配置有误，风险列表为空，请至少选择一条风险。",
                        "RiskAllocationPlugin_8", "taxc-tctrc-formplugin", new Object[0]), schemeName), args);
                    return;
                }
            }
        }
    }

    private void showTipAndCancelEvent(String msg, BeforeDoOperationEventArgs args) {
        // Shows the message as a tip notification and cancels the operation, so the save does not
        // go ahead.
        this.getView().showTipNotification(msg);
        args.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // selectrisk opens the risk picker after the operation itself has run.
        if (OPERATE_SELECT_RISK_CODE.equals(operateKey)) {
            this.showRiskSelect();
        } else if (OPERATE_SAVE_CODE.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Only the first successful primary key is used; the saved record is reloaded so that
            // the task gets the stored data.
            Object pkId = args.getOperationResult().getSuccessPkIds().get(0);
            DynamicObject riskSharing = BusinessDataServiceHelper.loadSingle(pkId, "tctrc_risk_assign");
            LOGGER.info("开始保存到运行清单去");
            // Submitted asynchronously, so the save completes without waiting for the task.
            ThreadPoolsService.getInstance().submitAsync(new RiskSharingDoCalTask(riskSharing));
        }
        else if (OPERATE_NEW_PLAN_CODE.equals(operateKey) || OPERATE_DELETE_PLAN_CODE.equals(operateKey)) {
            // Adding or deleting a plan can move the count across zero, so the empty-state panels
            // are toggled again.
            this.setPageVisible();
        }
    }

    /**
     * 风险选择弹框
     */
    private void showRiskSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tctrc_risk_definition", true, 2);
        // Every current risk row is pre-selected in the picker, identified by its riskid name,
        // number and id.
        DynamicObjectCollection riskEntity = this.getModel().getEntryEntity(ENTRY_GRID_RISK_TABLE_SIGN);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (DynamicObject entity : riskEntity) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject risk = entity.getDynamicObject("riskid");
            row.setName(risk.getString("name"));
            row.setNumber(risk.getString("number"));
            row.setPrimaryKeyValue(risk.get("id"));
            listSelectedRowCollection.add(row);
        }
        // The tctrc_risk_definition list is shown through the bos_treelistf7 form, with
        // multi-select and only rows whose enable is "1".
        parameter.setFormId("bos_treelistf7");
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        parameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
        // The callback action id matches the operation key, and closedCallBack checks it to apply
        // the returned selection.
        parameter.setCloseCallBack(new CloseCallBack(this, OPERATE_SELECT_RISK_CODE));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (OPERATE_SELECT_RISK_CODE.equals(evt.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
            // A null result leaves the risk rows as they were.
            if (listSelectedRows != null) {
                EntryGrid entryGrid = this.getControl(CARD_ENTRY_SCHEME_SIGN);
                int[] selectPlanRowIndexes = entryGrid.getSelectRows();
                // Without a selected plan card there is no parent row for the risks, so the
                // selection is dropped.
                if (selectPlanRowIndexes != null && selectPlanRowIndexes.length > 0) {
                    int planRowIndex = selectPlanRowIndexes[0];
                    // Existing risk rows are cleared first, so the returned selection replaces the
                    // list and deselected risks disappear.
                    this.getModel().deleteEntryData(ENTRY_GRID_RISK_TABLE_SIGN);
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        int index = this.getModel().createNewEntryRow(ENTRY_GRID_RISK_TABLE_SIGN);
                        // Each new row's riskid is set by its row index and by the selected plan
                        // as the parent row index.
                        this.getModel().setValue("riskid", selectedRow.getPrimaryKeyValue(), index, planRowIndex);
                    }
                    this.getView().updateView(ENTRY_GRID_RISK_TABLE_SIGN);
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the risknumber link is handled; it opens the bill of the risk in that row.
        if (evt.getFieldName().equals("risknumber")) {
            int rowIndex = evt.getRowIndex();
            DynamicObject risk = (DynamicObject) this.getModel().getValue("riskid", rowIndex);
            Object pkValue = risk.getPkValue();
            String riskType = risk.getString("risktype");
            // The risk's risktype selects the form to open; an unknown type does nothing.
            RiskTypeEnum riskTypeEnum = RiskTypeEnum.getEnumByKey(riskType);
            if (riskTypeEnum == null) {
                return;
            }
            this.openRiskBill(pkValue, riskTypeEnum.getFormid());
        }
    }

    /**
     * 打开风险单据
     *
     * @param pkValue 主键
     * @param entity  所属实体
     */
    private void openRiskBill(Object pkValue, String entity) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        // A null key opens a new bill; otherwise the bill opens read-only, with a page id built
        // from the key and the form id, for example 42#formid.
        if (pkValue == null) {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            parameter.setPageId(pkValue + "#" + entity);
            parameter.setPkId(pkValue);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The action id is the form id, which closedCallBack does not handle, so closing the bill
        // triggers nothing here.
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (FIELD_ORG_SIGN.equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The organisation lookup is limited to the ids returned by queryTaxcOrgIdWithPerm.
            List<Long> orgIds = TctrcTaxorgCommonBusiness.queryTaxcOrgIdWithPerm();
            QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
            formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
            return;
        }
        if (CARD_FIELD_SELECT_SHARING_ORG_SIGN.equals(name)) {
            // Sharing organisations are chosen under the current organisation, so the lookup is
            // cancelled when none is set.
            if (!this.verifyOrgHasValue()) {
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("税务组织", "RiskAllocationPlugin_0", "taxc-tctrc-formplugin", new Object [0]));
            DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_ORG_SIGN);
            // Only the current organisation's subordinates, as returned by getSubOrgIds, are
            // listed.
            List<Long> subOrgIds = getSubOrgIds(org.getLong("id"));
            QFilter orgIdsFilter = new QFilter("id", "in", subOrgIds);
            formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
        }

        if (CARD_FIELD_SELECT_SHARING_ORG_ATTR_SIGN.equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
            formShowParameter.setCaption(ResManager.loadKDString("选择被共享组织属性", "RiskAllocationPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
            // The attribute tree and the attribute list are both limited to the same longnumber
            // prefix pattern, on longnumber and group.longnumber respectively.
            treeFilterParameter.getQFilters().add(new QFilter("longnumber", "like", "org-attribute001%"));
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("group.longnumber", "like", "org-attribute001%"));
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
        }
    }

    private List<Long> getSubOrgIds(Long orgId) {
        // Subordinates are read under the local default view; a non-empty list is then filtered by
        // searchCheckBatchTwo with this view and the fixed code string, and an empty list is
        // returned unchanged.
        List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), Collections.singletonList(orgId), true);
        if (EmptyCheckUtils.isNotEmpty(subOrgList)) {
            return OrgCheckUtil.searchCheckBatchTwo(subOrgList, this.getView(), "47156aff000000ac");
        }
        return subOrgList;
    }

}
