/*
 * Drives the list of risk run results. It seeds filter defaults from the custom params passed by
 * the opening page and narrows the query in setFilter. It hides the status columns in query mode,
 * formats the label and frequency cells, and reacts to each operation after it has run. Handle,
 * history and transmit open modal forms for the one selected result. Undo first validates the rows
 * and asks for confirmation, and confirmCallBack then resets them. The filter code shares state
 * through the page cache, and setFilter consumes the one-off riskid and risklist params.
 */
package kd.taxc.tctrc.formplugin.run;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.DealResultEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.biz.RiskDealUtil;
import kd.taxc.tctrc.formplugin.result.AbstractResultPlugin;
import kd.taxc.tctrc.formplugin.service.RiskListService;

/**
 * 风险运行结果列表插件
 */
public class RiskRunResultListPlugin extends AbstractListPlugin {

    /**
     * 日志
     */
    private static Log LOGGER = LogFactory.getLog(RiskRunResultListPlugin.class);


    /**
     * Entity that undo, confirmCallBack and openHandler load run results from.
     */
    private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";
    /**
     * 传参标识 查询功能点
     */
    private static final String TYPE_SELECT = "select";
    /**
     * 处理状态 过滤栏字段
     */
    private static final String HANDLE_STATUS = "status";
    /**
     * 开始时间 过滤栏字段
     */
    private static final String START_DATE = "startdate";
    /**
     * 结束时间 过滤栏字段
     */
    private static final String END_DATE = "enddate";
    /**
     * 风险等级 过滤栏字段
     */
    private static final String RISK_LEVEL = "rlevel";

    /**
     * 运行时间
     */
    private static final String RUN_TIME = "runtime";

    /**
     * 取消处理 确认回调key
     */
    private static final String UN_DO_CALL_BACK = "undocallback";

    /**
     * Workflow operation keys, checked both on failure (to rewrite messages) and on success (to
     * notify and refresh).
     */
    private static final String SUBMIT = "submit";

    private static final String UNSUBMIT = "unsubmit";

    private static final String AUDIT = "audit";

    private static final String UNAUDIT = "unaudit";

    /**
     * Used by setCustomCheckInfo to split operation messages into lines; split treats it as a
     * regex, and the platform separators contain no regex metacharacters.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The shared filter column setup runs first, with the page cache and view; the defaults
        // below are then applied from the custom params.
        super.filterContainerInit(args);
        RiskListService.setCommonFilterColumn(args, this.getPageCache(), this.getView());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These two params are cast straight to String, so a value of any other type throws
        // ClassCastException here.
        String riskLevel = (String) customParams.get(RISK_LEVEL);
        String handleStatus = (String) customParams.get(HANDLE_STATUS);
        // 运行日期
        String startdate = null != customParams.get(START_DATE) ? String.valueOf(customParams.get(START_DATE)) : null;
        // String.valueOf accepts any param type, while a missing param stays null and leaves its
        // branch below unused.
        String enddate = null != customParams.get(END_DATE) ? String.valueOf(customParams.get(END_DATE)) : null;
        // 核算组织
        Object orgId = customParams.get("orgid");
        // 频率
        Object calType = customParams.get("caltype");
        // 获取所有过滤栏对象
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // The branches form one else-if chain, so each column gets at most one default and the
        // first match wins; for example, a field named "status" with handleStatus "1" gets default
        // "1".
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            if (fieldName.startsWith(RISK_LEVEL) && StringUtils.isNotEmpty(riskLevel)) {
                filterColumn.setDefaultValue(riskLevel);
            } else if (fieldName.contains(HANDLE_STATUS) && StringUtils.isNotEmpty(handleStatus)) {
                filterColumn.setDefaultValue(handleStatus);
            }
            // 设置核算组织默认值
            else if (orgId != null && fieldName.equals("runorg.name")) {
                if (orgId instanceof List) {
                    filterColumn.setDefaultValues((List<Object>) orgId);
                } else if (orgId instanceof String && "all".equals(orgId)) {
                    filterColumn.setDefaultValue(null);
                } else {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                }
            }
            // 设置运行日期默认值
            else if (fieldName.contains(RUN_TIME) && null != startdate) {
                filterColumn.setDefaultValues(Arrays.asList(new Object[]{startdate, enddate}));
            }
            // 设置运行频率默认值
            else if (fieldName.contains(RUN_TIME) && null != calType) {
                filterColumn.setDefaultValue(String.valueOf(calType));
            }

        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Stores the search state into the page cache through RiskListService; setFilter hands the
        // same page cache to setRunListLabelFilter.
        RiskListService.setRiskPageCache(args, this.getPageCache());
    }

    /**
     * 高级过滤栏的数据过滤。
     *
     * @param e 事件对象，可以获得已有的过滤条件等
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The event's own list: every filter added to or changed in it below becomes part of the
        // list query.
        List<QFilter> qFilterList = e.getQFilters();
        IPageCache pageCache = this.getPageCache();
        // 设置commonBtnFilter-->CommonTaxFilter 对象返回的过滤条件
        RiskListService.setRunListLabelFilter(qFilterList, pageCache);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org id from the custom params replaces the organisation filter built from the filter
        // bar.
        Object orgId = customParams.get("orgid");
        RiskListService.replaceOrgFilter(qFilterList, orgId);
        // 替换 核算组织 的过滤条件
        RiskListService.replaceOrgFilter(qFilterList, orgId);

        // Cast directly, so these date params must be strings here, unlike filterContainerInit,
        // which accepts any type.
        String startDateStr = (String) customParams.get(START_DATE);
        String endDateStr = (String) customParams.get(END_DATE);
        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);
        // 点击数据刷新按钮传递的参数 1.单个风险项传递
        Object val = customParams.remove("riskid");
        if (!ObjectUtils.isEmpty(val)) {
            // A non-numeric value throws NumberFormatException; for example, "123" adds the filter
            // risk.id = 123.
            qFilterList.add(new QFilter("risk.id", "=", Long.parseLong(String.valueOf(val))));
        }
        // 点击数据刷新按钮传递的参数 2.多风险项传递
        Object riskids = customParams.remove("risklist");
        if (!ObjectUtils.isEmpty(riskids)) {
            List<String> ids = (List<String>) riskids;
            // Empty strings are skipped before parsing, so ["12","","34"] filters on ids 12 and
            // 34; this matches the result's own id, not the risk id.
            List<Long> idlist = ids.stream().filter(str -> !str.isEmpty()).map(Long::parseLong).collect(Collectors.toList());
            qFilterList.add(new QFilter("id", "in", idlist));
        }

        // Start and end are bounded separately, so a record passes only if its whole period lies
        // inside the given range.
        if (startDate != null)
            qFilterList.add(new QFilter("startdate", ">=", startDate));
        if (endDate != null)
            qFilterList.add(new QFilter("enddate", "<=", endDate));
        // Any filter on risk.taxtype2.id, in any letter case, is repointed to the multi-select
        // base data property risk.taxtypemul.fbasedataid.
        for (QFilter qFilter : qFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("risk.taxtype2.id"))
                qFilter.__setProperty("risk.taxtypemul.fbasedataid");
        }
    }

    /**
     * 新建列表栏前预处理接口
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Read from the show parameter, so column visibility is fixed when the list is created.
        String type = (String) customParams.get("querytype");
        // 查询功能点传参，隐藏处理状态和处理结果
        if (TYPE_SELECT.equals(type)) {
            List<IListColumn> list = args.getListColumns();
            for (IListColumn column : list) {
                AbstractListColumn listColumn = (AbstractListColumn) column;
                // 处理状态、处理结果
                if (HANDLE_STATUS.equals(listColumn.getListFieldKey()) || "dealresult".equals(listColumn.getListFieldKey())) {
                    // Zero hides the column; the other columns keep their visibility.
                    listColumn.setVisible(0);
                    continue;
                }
            }
        }
    }

    /**
     * 列超链接的单击事件。
     *
     * @param args 参数对象
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled for every column, so only risk_number opens
        // anything.
        args.setCancel(true);
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList) hyperEvt.getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        String fieldName = args.getFieldName();
        // 列表查看,风险指引
        if ("risk_number".equals(fieldName)) {
            // The primary key goes through its string form to a long, which RiskListService turns
            // into the form parameters for the result view.
            FormShowParameter formShowParameter = RiskListService.showRiskRunResult(Long.parseLong(String.valueOf(primaryKeyValue)));
            this.getView().showForm(formShowParameter);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The list control whose selection and refresh all the branches below use.
        BillList billlistap = this.getControl("billlistap");
        OperationResult opResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // Without an operation result there is nothing to report or route.
        if (opResult == null) {
            return;
        }
        if (!opResult.isSuccess()) {
            // 流程提交、审批，注入自定义提示信息： 1.拆分系统提示信息，2.过滤重复提示信息
            if ((SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey))) {
                // setCustomCheckInfo returns true only when there are no error entries and no
                // message; either way nothing further runs for a failed operation.
                if (!setCustomCheckInfo(args)) {
                    return;
                }
            }
        } else {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

                // The routing below runs only after the framework has completed the operation;
                // handle, undo, history and transmit each reject a multi-row selection.
                if ("donothingundo".equals(args.getOperateKey())) {// 取消处理
                    if (selectedRows.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RiskRunResultListPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
                        return;
                    }
                    // Passes the primary keys of the selection, which the check above limits to at
                    // most one row.
                    undo(selectedRows.getPrimaryKeyValues());
                } else if ("handle".equals(args.getOperateKey())) {// 处理指引
                    if (selectedRows.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RiskRunResultListPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
                        return;
                    }
                    // 通过选择中id 获取 json
                    handle((Long) selectedRows.get(0).getPrimaryKeyValue());
                } else if ("donothinghistory".equals(args.getOperateKey()) || "donothingtransmit".equals(args.getOperateKey())) {
                    if (selectedRows.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RiskRunResultListPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
                        return;
                    }
                    // Strips the nine-character "donothing" prefix: "donothinghistory" gives
                    // "history" and "donothingtransmit" gives "transmit", which are looked up in
                    // RiskHandlerEnum.
                    String typeKey = args.getOperateKey().substring(9);

                    RiskHandlerEnum riskHandlerEnum = RiskHandlerEnum.getEnumByCode(typeKey);
                    openHandler(riskHandlerEnum);
                }
                // A separate if rather than part of the chain above, checked for every successful
                // operation.
                if ("viewflowchart".equals(args.getOperateKey())) {
                    if (EmptyCheckUtils.isEmpty(selectedRows)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的风险结果。", "RiskRunResultListPlugin_7", "taxc-tctrc-formplugin", new Object[0]));
                        return;
                    }
                    // 去重
                    Set<Object> collect = Arrays.stream(selectedRows.getPrimaryKeyValues()).collect(Collectors.toSet());
                    if (collect.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条风险结果再操作。", "RiskRunResultListPlugin_8", "taxc-tctrc-formplugin", new Object[0]));
                        return;
                    }
                    OpenStyle openStyle = new OpenStyle();
                    openStyle.setShowType(ShowType.MainNewTabPage);
                    // Any exception from the workflow call is logged and shown as a "not in a
                    // flow" error instead of reaching the user.
                    try {
                        // 防止流程id不存在
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), selectedRows.get(0).getPrimaryKeyValue(), openStyle);
                    } catch (Exception e) {
                        LOGGER.error(ThrowableHelper.toString(e));
                        this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "RiskRunResultListPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
                    }
                }
                // A success notification and a list refresh, so that new bill states show without
                // a manual reload.
                if (SUBMIT.equals(args.getOperateKey()) || UNSUBMIT.equals(args.getOperateKey()) || AUDIT.equals(args.getOperateKey()) || UNAUDIT.equals(args.getOperateKey())) {
                    // 操作成功，动态刷新
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "RiskRunResultListPlugin_10", "taxc-tctrc-formplugin", new Object[0]));
                    billlistap.refresh();
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    /**
     * 处理风险数据，打开处理维度详情页面
     *
     * @param resultId ID
     */
    private void handle(long resultId) {
        // 获取结果数据对象
        String selectFields = "risk.id,risk.risktype,risk.bmvalue,risk.resultshow,result,json,status,billstatus";
        // Loads only the fields needed for the bill status check and the params passed to the
        // handling form.
        DynamicObject riskResultObject = RiskResultBusiness.queryDataById(resultId, selectFields);

        //单据状态不为暂存不允许录入
        if (RiskDealUtil.checkByBillStatus(riskResultObject.getString("billstatus"))) {
            // Throwing KDBizException stops the handling form from opening, and the platform shows
            // the message.
            throw new KDBizException(ResManager.loadKDString("仅单据状态为“暂存”的风险结果允许录入处理指引。", "RiskRunResultListPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        }

        // Passes the result id, the risk id and type, and the result, plus the over-threshold flag
        // for numeric risks.
        Map<String, Object> customMap = new HashMap<>(5);
        customMap.put("resultid", resultId);
        customMap.put("riskId",riskResultObject.get("risk.id"));
        customMap.put("riskType", riskResultObject.get("risk.risktype"));
        String riskType = riskResultObject.getString("risk.risktype");

        // For numeric risks the raw result and a threshold comparison are passed; other types pass
        // the stored result JSON.
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            customMap.put("riskResult", riskResultObject.getString("result"));
            // 数值型描述结果使用
            BigDecimal bmValue = riskResultObject.getBigDecimal("risk.bmvalue");
            String resultShow = riskResultObject.getString("risk.resultshow");
            // With resultshow "2" the threshold is stored as a percentage; for example, a bmvalue
            // of 15 becomes 15 / 100 = 0.15 before the comparison.
            if ("2".equals(resultShow)) {
                // 阈值为百分比形式需除100
                bmValue = BigDecimalUtil.divideObject(bmValue, 100, 2);
            }
            BigDecimal riskResult = riskResultObject.getBigDecimal("result");
            // compareTo ignores scale and the test is strictly greater, so a result of 0.2 against
            // 0.15 gives "1", and an equal result gives "0".
            customMap.put("isHigherStandardValue", riskResult.compareTo(bmValue) > 0 ? "1" : "0");
        } else {
            // 传入风险结果 json 当前选中风险数据的数据json
            customMap.put("riskResult", riskResultObject.getString("json"));
        }

        // Opens the handling form as a modal, with this plugin passed along with the custom
        // params.
        PageShowCommon.showForm(ShowType.Modal, "tctrc_risk_result_handle", this.getView(), customMap, this);
    }

    /**
     * 取消处理，弹出提示框
     *
     * @param ids ID集合
     */
    private void undo(Object[] ids) {
        // Filters on every id passed in.
        QFilter qFilter = new QFilter("id", "in", ids);
        // 选中行是否可以取消处理校验
        DynamicObject[] collection = BusinessDataServiceHelper.load(ENTITY_RUN_RESULT, "id,risk,status,transmit", new QFilter[]{qFilter});
        // If no records are found, no confirmation is shown and nothing changes.
        if (null == collection || collection.length == 0) {
            return;
        }
        // 判断所有风险状态是否可以取消处理
        for (DynamicObject dynamicObject : collection) {
            // 校验风险状态，问题是否回复
            RiskDealUtil.undoCheck(dynamicObject);
        }

        // The callback id must match the one confirmCallBack tests, or the confirmation does
        // nothing.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UN_DO_CALL_BACK, this);
        this.getView().showConfirm(ResManager.loadKDString("“取消处理”后的风险数据可以重新录入处理指引也可以重新计算，确定继续取消吗？","RiskRunResultListPlugin_3", "taxc-tctrc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * 取消处理回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Reads the selection again when the dialog closes rather than reusing the ids from undo,
        // then reloads those records with dealresult added.
        if (UN_DO_CALL_BACK.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] ids = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", ids);
            // 加载选中行数据
            DynamicObject[] collection = BusinessDataServiceHelper.load(ENTITY_RUN_RESULT, "id,risk,status,transmit,dealresult", new QFilter[]{qFilter});
            if (EmptyCheckUtils.isEmpty(collection)) {
                return;
            }
            for (DynamicObject dynamicObject : collection) {
                // 修改处理状态和处理结果
                dynamicObject.set("status", DealStatusEnum.TO_DO.getCode());
                dynamicObject.set("dealresult", DealResultEnum.UNDEFINE.getCode());
            }
            SaveServiceHelper.save(collection);
            // 清理相关数据
            AbstractResultPlugin.cancelundo(ids);
            // Refreshes the list and then pushes the pending view actions to the client.
            this.getView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView());
        }
    }

    private void openHandler(RiskHandlerEnum riskHandlerEnum) {
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        Map<String, Object> customMap = new HashMap<>();
        // Uses the first selected row; the caller has already rejected a multi-row selection.
        Object result = selectedRows.get(0).getPrimaryKeyValue();
        customMap.put("resultid", result);
        long resultId = (Long) result;

        // Loads the full record, since the risk, result, json and runorg.id fields are all read
        // below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);
        //校验处理状态
        RiskDealUtil.checkRecord(dynamicObject, riskHandlerEnum);
        DynamicObject risk = dynamicObject.getDynamicObject("risk");
        if (null != risk) {
            String riskType = risk.getString("risktype");
            // Numeric-type branch, which mirrors handle: the threshold, scaled for percentage
            // display, is compared with the result.
            if ("1".equals(riskType)) {
                // 数值型描述结果使用
                BigDecimal bmValue = risk.getBigDecimal("bmvalue");
                String resultshow = dynamicObject.getDynamicObject("risk").getString("resultshow");
                if ("2".equals(resultshow)) {
                    // 阈值为百分比形式需除100
                    bmValue = BigDecimalUtil.divideObject(bmValue, 100, 2);
                }
                BigDecimal riskResult = dynamicObject.getBigDecimal("result");
                customMap.put("numriskresulttype", riskResult.compareTo(bmValue) > 0 ? "1" : "0");
                // A stored result equal to the literal string "null" is shown as the localized "no
                // data" text instead.
                customMap.put("json", "null".equals(dynamicObject.getString("result")) ?  ResManager.loadKDString("无数据","RiskRunResultListPlugin_5", "taxc-tctrc-formplugin", new Object[0]) : dynamicObject.getString("result"));
            } else {
                customMap.put("json", dynamicObject.getString("json"));
            }
            // runorg is only passed when the record has a risk.
            customMap.put("runorg", dynamicObject.getLong("runorg.id"));
        }
        // The form to open comes from the handler enum, so history and transmit share this code.
        PageShowCommon.showForm(ShowType.Modal, riskHandlerEnum.getFormId(), this.getView(), customMap, this);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        // Called for each cell; setResultCol at the end runs on every call, whatever the column.
        Object source = event.getSource();
        DynamicObject rowData = event.getRowData();
        // 风险标签
        if (source instanceof DynamicTextColumnDesc && ((DynamicTextColumnDesc) source).getKey().equals("label")) {
            DynamicObject risk = rowData.getDynamicObject("risk");
            if (ObjectUtils.isEmpty(risk)) {
                return;
            }
            DynamicObjectCollection labelentity = risk.getDynamicObjectCollection("labelentity");
            List<String> list = new ArrayList<>();
            // 多表体数据格式处理 表体字段方法不太方便 转换
            for (DynamicObject label : labelentity) {
                if (label != null && label.getDynamicObject("labelid") != null) {
                    String name = label.getDynamicObject("labelid").getString("name");
                    list.add(name);
                }
            }
            event.setFormatValue(String.join(",", list));
            // 运行频率，录入风险时间天、月
        } else if (source instanceof ColumnDesc && ((ColumnDesc) source).getKey().equals("risk.caltype")) {

            //默认频率为月
            String calType = TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType();
            // The month and day default to a single space, and the frequency to month, when the
            // row has no risk.
            String month = " ";
            String day = " ";
            DynamicObject riskDynamicObject = rowData.getDynamicObject("risk");
            if (riskDynamicObject != null) {
                month = riskDynamicObject.getString("month");
                day = riskDynamicObject.getString("day");
                calType = riskDynamicObject.getString("caltype");
            }
            RiskListService.setRiskListCalType(event, calType, month, day);
        }
        // 阈值说明 风险结果 设置超标，不显示null
        RiskListService.setResultCol(rowData);
    }


    /**
     * 设置自定义数据校验返回信息
     *
     * @param evt
     */
    private boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        // Rewrites the messages of a failed workflow operation and returns false once it has shown
        // them; it returns true only when there are no errors and no message.
        OperationResult opResult = evt.getOperationResult();
        // 直接检验，仅返回提示信息时
        if (opResult.getAllErrorInfo().size() <= 0 && opResult.getAllErrorOrValidateInfo().size() <= 0) {
            String msg = opResult.getMessage();
            if (msg != null) {
                String[] messages = msg.split(SEPARATOR);
                if (messages.length == 1) {
                    this.getView().showTipNotification(msg);
                } else {
                    // The form's open style is set to modal before the dialog is shown.
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    this.getView().showOperationResult(operationResult);
                }
                this.getView().invokeOperation("refresh");
                return false;
            }
            return true;
        }
        // 后端校验返回
        String msg = opResult.getMessage();
        // Lines containing the generic "data validation found errors" text are dropped; for
        // example, "A", "B" and that line give two entries, A and B.
        String[] messages = msg.split(SEPARATOR);
        List<OperateErrorInfo> list = new ArrayList<>(16);
        for (String m : messages) {
            if (!m.contains(ResManager.loadKDString("数据校验发现错误。", "RiskRunResultListPlugin_11", "taxc-tctrc-formplugin", new Object[0]))) {
                OperateErrorInfo info = new OperateErrorInfo();
                // Each entry takes the level of the first existing error, or FatalError when there
                // is none.
                info.setLevel(opResult.getAllErrorInfo().size() > 0 ? ((OperateErrorInfo) opResult.getAllErrorInfo().get(0)).getLevel() : ErrorLevel.FatalError);
                info.setMessage(m);
                list.add(info);
            }
        }
        // 注入自定义错误类型错误消息
        opResult.setAllErrorInfo(list);
        // 刷新单据列表状态
        this.getView().invokeOperation("refresh");
        return false;
    }
}
