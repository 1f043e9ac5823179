/*
 * Base form plugin for the detail page of one risk calculation result. When the page is created it
 * reads the result id from the show parameters, caches it with the run organization id, and fills
 * header fields, label chips, policy rows and the manual handle history from the stored record. It
 * then hands the record to the subclass's initOtherBizContent. Which status labels and buttons
 * show is worked out from the risk level, then the handle status, then the bill status, both on
 * load and after each workflow step. Toolbar operations that succeed are sent on in
 * afterDoOperation, and each handler reads the result id back from the page cache.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.tctb.hzsp.HzspBillBusiness;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.business.tctrc.TctrcRiskEvaluationBusiness;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.enums.OperateCodeEnum;
import kd.taxc.tctrc.common.enums.ProcessStateEnum;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandleResultEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.OperatorLogUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.biz.RiskDealUtil;
import kd.taxc.tctrc.common.util.biz.RiskHandleWorkflowUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Subclasses must supply initOtherBizContent and the extra parameters for the handle and transmit
 * pages; registerListener wires toolbar items, policy hyperlinks and two clickable controls to
 * this instance.
 */
public abstract class AbstractRiskResultDetailPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SetFilterListener, ListRowClickListener {

	private static final Log logger = LogFactory.getLog(AbstractRiskResultDetailPlugin.class);

	/**
	 * Model field keys of the header area, filled from the result record in initCommonContent.
	 */
	protected static final String FIELD_RISK_NAME_KEY = "riskname";
	protected static final String FIELD_ORG_NAME_KEY = "orgname";
	protected static final String FIELD_PERIOD_KEY = "period";
	protected static final String FIELD_TAX_TYPE_NAME_KEY = "taxtypename";
	protected static final String FIELD_CALCULATE_CYCLE_KEY = "calcycle";
	protected static final String FIELD_RISK_NUMBER_KEY = "number";
	protected static final String FIELD_MODIFY_TIME_KEY = "mofifytime";
	protected static final String FIELD_RISK_LEVEL_KEY = "risklevel";
	protected static final String FIELD_RISK_DESC_KEY = "riskdescall";
	protected static final String FIELD_BILLSTATUS_KEY = "billstatus";

	/**
	 * 待处理状态标签
	 */
	protected static final String LABEL_WAIT_STATUS_KEY = "waitstatus";
	/**
	 * 已处理状态标签
	 */
	protected static final String LABEL_HANDLED_STATUS_KEY = "handled";
	/**
	 * 转交中状态标签
	 */
	protected static final String LABEL_TRANSMITTING_STATUS_KEY = "transmitting";
	/**
	 * 处理中状态标签
	 */
	protected static final String LABEL_PROCESSING_STATUS_KEY = "processing";
	/**
	 * 已收藏状态标签
	 */
	protected static final String LABEL_COLLECTED_STATUS_KEY = "collected";

	/**
	 * 评价模型
	 */
	protected static final String BTN_EVALUATE_KEY = "evaluate";
	/**
	 * 收藏
	 */
	protected static final String BTN_COLLECT_KEY = "collect";
	/**
	 * 已收藏
	 */
	protected static final String BTN_MY_COLLECT_KEY = "mycollect";
	/**
	 * 取消收藏
	 */
	protected static final String BTN_CANCEL_COLLECT_KEY = "uncollect";
	/**
	 * 转交
	 */
	protected static final String BTN_TRANSMIT_KEY = "transmit";
	/**
	 * 重新计算
	 */
	protected static final String BTN_RECALCULATE_KEY = "recal";
	/**
	 * 处理指引
	 */
	protected static final String BTN_HANDLE_KEY = "handle";
	/**
	 * 取消处理
	 */
	protected static final String BTN_CANCEL_HANDLE_KEY = "undo";
	/**
	 * 刷新页面
	 */
	protected static final String BTN_REFRESH_KEY = "refresh";

	/**
	 * 处理结果列表
	 */
	protected static final String BTN_HANDLE_RESULT_LIST_KEY = "handleresultlist";

	/**
	 * 提交
	 */
	protected static final String BTN_SUBMIT_KEY = "submit";

	/**
	 * 反提交
	 */
	protected static final String BTN_UNSUBMIT_KEY = "unsubmit";

	/**
	 * 审核
	 */
	protected static final String BTN_AUDIT_KEY = "audit";

	/**
	 * 反审核
	 */
	protected static final String BTN_UNAUDIT_KEY = "unaudit";

	protected static final String IMAGE_RISK_IMAGE_KEY = "riskimage";

	protected static final String ENTRY_POLICIES_KEY = "policies";

	/**
	 * Page cache keys; cached values are strings, so handlers turn the result id back into a
	 * number with Long.parseLong.
	 */
	protected static final String CACHE_RESULT_ID_KEY = "resultid";
	protected static final String CACHE_RUN_ORG_ID_KEY = "runOrgId";
	protected static final String CACHE_LABEL_ID_KEY = "labelKey";

	/**
	 * Model keys that initCommon copies straight from the result record; CALTYPE is also read from
	 * the record by setDateStrByCalTypeSingle.
	 */
	protected static final String RUNORG = "runorg";

	protected static final String CALTYPE = "caltype";

	protected static final String STARTDATE = "startdate";

	protected static final String ENDDATE = "enddate";



	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// A page opened without a "resultid" parameter is left empty and nothing is cached, so the
		// handlers that parse the cached id rely on this path having run.
		Long resultId = getResultId();
		if (resultId == null) {
			return;
		}
		// Cached so that later requests can find the result without going back to the show
		// parameters.
		getPageCache().put(CACHE_RESULT_ID_KEY, resultId.toString());
		initData(resultId);
	}

	protected Long getResultId() {
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		// The parameter must have been put in as a Long; a value of any other type fails the cast
		// below.
		Object result = map.get("resultid");
		if (result == null) {
			return null;
		}
		return (Long)result;
	}

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("toolbar");
		// Hyperlinks in the policies grid go to hyperLinkClick, and the two named controls go to
		// click.
		EntryGrid entryGrid = getControl(ENTRY_POLICIES_KEY);
		entryGrid.addHyperClickListener(this);
		addClickListeners("policydetail","labelaptitle");
	}

	private void initData(Long resultId) {
		DynamicObject riskResultObject = getRiskResultDynamicObject(resultId);
		// The run organization id is kept for the organization check that recalculate runs first.
		getPageCache().put(CACHE_RUN_ORG_ID_KEY, riskResultObject.getString("runorg.id"));
		// 初始化图片
		initImage();
		// 标签
		initLabel(riskResultObject);
		// 规定的公共部分。风险名称、涉税组织、数据期间、风险等级、修改时间等
		initCommonContent(riskResultObject);

		// 其他具体业务内容
		initOtherBizContent(riskResultObject);

		// 从汇总审批单打开时隐藏操作按钮
		String parentEntity = getView().getParentView() == null ? "" : getView().getParentView().getEntityId();
		// When the parent view is the tctrc_riskresult_hzsp form, the action buttons are hidden
		// after all status logic has run, so they stay hidden whatever the status.
		if ("tctrc_riskresult_hzsp".equals(parentEntity)) {
			getView().setVisible(false, BTN_EVALUATE_KEY, BTN_TRANSMIT_KEY, BTN_RECALCULATE_KEY, BTN_HANDLE_KEY, BTN_CANCEL_HANDLE_KEY, BTN_SUBMIT_KEY, BTN_AUDIT_KEY);
		}

	}


	private void initImage() {
		// Each call pushes a fixed image path into that control's metadata.
		updateImageControlImageUrl("indeximg", "/kingdee/taxc/images/pc/riskresult/title_3.png");
		updateImageControlImageUrl("orgimg", "/kingdee/taxc/images/pc/riskresult/company_3.png");
		updateImageControlImageUrl("dateimg", "/kingdee/taxc/images/pc/riskresult/date_3.png");
		updateImageControlImageUrl("taxtypeimg", "/kingdee/taxc/images/pc/riskresult/taxtype_3.png");
		updateImageControlImageUrl("policyimg", "/kingdee/taxc/images/pc/riskresult/policy_3.png");
	}

	private void initLabel(DynamicObject riskResultObject) {
		// A result whose risk is missing has no labels.
		DynamicObject riskObject = riskResultObject.getDynamicObject("risk");
		List<DynamicObject> labelObjectCollection = riskObject == null ? Collections.emptyList()
				: riskObject.getDynamicObjectCollection("labelentity");
		List<Map<String, Object>> items = new ArrayList<>();
		// Gathers the ids of the label controls it creates, comma-joined, so the next call can
		// delete exactly those controls.
		StringJoiner stringJoiner = new StringJoiner(",");
		for (DynamicObject label : labelObjectCollection) {
			//缓存标签的唯一主键
			stringJoiner.add(label.getString("id"));
			//标签div
			LabelAp labelAp = LabelUtils.createLabelAp(
					label.getString("id"),
					label.getDynamicObject("labelid").getString("name"),
					12,
					"#002273",
					"#DBEDFF",
					"400");
			// Padding, border, a 12px margin and a 10px radius make each label a rounded chip.
			Style labelStyle = new Style();
			//内边距
			LabelUtils.setPadding(labelStyle, "", "", "5px", "5px");
			//边框
			LabelUtils.setBorder(labelStyle, "1px solid #DBEDFF");
			//间距
			LabelUtils.setMargin(labelStyle, "", "", "", "12px");
			labelAp.setStyle(labelStyle);
			labelAp.setRadius("10px");
			items.add(labelAp.createControl());
		}
		// Labels go into flexpanelap1. Ids cached by an earlier call are removed first, so a
		// repeated call replaces the chips instead of adding a second set.
		Container container = getView().getControl("flexpanelap1");
		//标签id先删再加
		String labelId = getPageCache().get(CACHE_LABEL_ID_KEY);
		if (StringUtils.isNotEmpty(labelId)){
			container.deleteControls(labelId.split(","));
		}
		// The cache is overwritten even with an empty string when the risk has no labels, and the
		// delete step above skips empty values.
		getPageCache().put(CACHE_LABEL_ID_KEY,stringJoiner.toString());
		container.addControls(items);
	}


	private void initCommonContent(DynamicObject riskResultObject) {
		IDataModel model = this.getModel();
		this.initCommon(model,riskResultObject);
		// 修改时间
		String formatTime = DateUtils.format(riskResultObject.getDate("runtime"), "yyyy-MM-dd HH:mm:ss");
		model.setValue(FIELD_MODIFY_TIME_KEY, formatTime);
		// 数据期间
		model.setValue(FIELD_PERIOD_KEY, riskResultObject.getString("datestring"));
		// 涉税组织名称
		model.setValue(FIELD_ORG_NAME_KEY, riskResultObject.getString("runorg.name"));
		String riskLevelId = riskResultObject.getString("rlevel.id");
		RiskResultLevelEnum riskResultLevelEnum = RiskResultLevelEnum.getEnumByCode(riskLevelId);
		String riskLevel;
		// Custom levels take their display name from the level record, while built-in levels use
		// the enum's localized name; the level image always comes from the enum.
		if (riskResultLevelEnum == RiskResultLevelEnum.CUSTOM_RISK) {
			riskLevel = riskResultObject.getString("rlevel.name");
		} else {
			riskLevel = riskResultLevelEnum.getName().loadKDString();
		}
		model.setValue(FIELD_RISK_LEVEL_KEY, riskLevel);
		// 风险等级图片
		updateImageControlImageUrl(IMAGE_RISK_IMAGE_KEY, riskResultLevelEnum.getImageUrl());
		// 风险整体描述
		model.setValue(FIELD_RISK_DESC_KEY, riskResultObject.getString("riskdesc"));
		// Risk name, tax types, number, cycle, policies and handle history are filled only when
		// the result still points to a risk.
		DynamicObject riskObject = riskResultObject.getDynamicObject("risk");
		if (riskObject != null) {
			model.setValue(FIELD_RISK_NAME_KEY, riskObject.getString("name"));
			DynamicObjectCollection taxTypes = riskObject.getDynamicObjectCollection("taxtypemul");
			// Tax type names from the multi-select base data are joined with ";", so two types A
			// and B show as "A;B".
			model.setValue(FIELD_TAX_TYPE_NAME_KEY, taxTypes.stream()
					.map(v -> v.getDynamicObject("fbasedataid").getString("name"))
					.collect(Collectors.joining(";")));
			// 指标编码
			model.setValue(FIELD_RISK_NUMBER_KEY, riskObject.getString("number"));
			// 计算周期
			model.setValue(FIELD_CALCULATE_CYCLE_KEY, TimeDeviatedEnum.getMsgByDeviatedType(riskObject.getString("caltype")));
			// 依据政策
			initPolicies(riskObject);
			// 处理指引和转交的结果
			initRiskHandleDetail(riskResultObject);
		}
		// 处理状态
		String handleStatus = riskResultObject.getString("status");
		//单据状态
		String billStatus = riskResultObject.getString("billstatus");
		// Calculation errors and no-risk results get the reduced button set. Order matters below:
		// the bill status is applied after the handle status and can show buttons again. For
		// example, a handled result in temp bill status has transmit and recalc hidden first, then
		// shown again by setBtnStatus.
		List<String> riskLevelIds = Arrays.asList(RiskResultLevelEnum.CALCULATE_ERROR.getCode(), RiskResultLevelEnum.NON_RISK.getCode());
		// 界面上的业务状态和按钮状态的状态管理
		setLabelAndBtnStatusByHandleStatus(riskLevelId,handleStatus, riskLevelIds);
		//按钮状态管理：单据状态
		setBtnStatus(billStatus);
		// Looks up the current user's evaluation of this risk for this result; if it is in
		// PROCESS_2 state, the evaluate button is hidden.
		QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId())
				.and(new QFilter("riskcode", "=", riskResultObject.getLong("risk.id")))
				.and(new QFilter("riskresultfid", "=", riskResultObject.getString("id")));
		DynamicObject dynamicObject = TctrcRiskEvaluationBusiness.getOneRiskEvaluation(new QFilter[]{filter}, "processstate");
		if (dynamicObject != null && ProcessStateEnum.PROCESS_2.getCode().equals(dynamicObject.getString("processstate"))) {
			getView().setVisible(Boolean.FALSE, BTN_EVALUATE_KEY);
		}
		//审批流直接打开风险详情不显示操作按钮
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// String.valueOf followed by parseBoolean accepts the flag as either a Boolean or a
		// String, and a missing flag becomes "null", which reads as false.
		if (Boolean.parseBoolean(String.valueOf(customParams.get("checkisopenbyworkflow")))){
			getView().setVisible(Boolean.FALSE,BTN_HANDLE_KEY,BTN_SUBMIT_KEY,BTN_AUDIT_KEY);
		}
	}

	/**
	 * A missing level, or a level in riskLevelIds, hides every status label and the handle,
	 * transmit and undo buttons, leaves recalc shown, and returns. Otherwise each of the four
	 * handle statuses shows its own label, and any other status changes nothing.
	 */
	private void setLabelAndBtnStatusByHandleStatus(String riskLevelId, String handleStatus,List<String> riskLevelIds) {
		if (EmptyCheckUtils.isEmpty(riskLevelId) || riskLevelIds.contains(riskLevelId)) {
			getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY, LABEL_TRANSMITTING_STATUS_KEY, LABEL_HANDLED_STATUS_KEY, LABEL_PROCESSING_STATUS_KEY);
			getView().setVisible(Boolean.FALSE, BTN_HANDLE_KEY, BTN_TRANSMIT_KEY, BTN_CANCEL_HANDLE_KEY);
			getView().setVisible(Boolean.TRUE, BTN_RECALCULATE_KEY);
			return;
		}
		if (RiskResultStatusEnum.WAIT_HANDLE.getCode().equals(handleStatus)) {
			// 待处理状态
			getView().setVisible(Boolean.TRUE, LABEL_WAIT_STATUS_KEY, BTN_RECALCULATE_KEY, BTN_HANDLE_KEY, BTN_TRANSMIT_KEY);
			getView().setVisible(Boolean.FALSE, LABEL_TRANSMITTING_STATUS_KEY);
			getView().setVisible(Boolean.FALSE, LABEL_HANDLED_STATUS_KEY, LABEL_PROCESSING_STATUS_KEY, BTN_CANCEL_HANDLE_KEY);
		} else if (RiskResultStatusEnum.HANDLED.getCode().equals(handleStatus)) {
			// 已处理状态
			getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY);
			// Handled: of the action buttons only undo stays, next to the handled label.
			getView().setVisible(Boolean.FALSE, LABEL_TRANSMITTING_STATUS_KEY, LABEL_PROCESSING_STATUS_KEY, BTN_TRANSMIT_KEY, BTN_HANDLE_KEY, BTN_RECALCULATE_KEY);
			getView().setVisible(Boolean.TRUE, BTN_CANCEL_HANDLE_KEY);
			getView().setVisible(Boolean.TRUE, LABEL_HANDLED_STATUS_KEY);
		} else if (RiskResultStatusEnum.TRANSMITTING.getCode().equals(handleStatus)) {
			// 转交中状态
			getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY);
			// Transmitting: undo and recalc are shown, and the handle and transmit buttons keep
			// whatever visibility they already had.
			getView().setVisible(Boolean.TRUE, LABEL_TRANSMITTING_STATUS_KEY, BTN_CANCEL_HANDLE_KEY, BTN_RECALCULATE_KEY);
			getView().setVisible(Boolean.FALSE, LABEL_HANDLED_STATUS_KEY, LABEL_PROCESSING_STATUS_KEY);
		} else if (RiskResultStatusEnum.PROCESSING.getCode().equals(handleStatus)) {
			// 处理中
			getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY);
			// Processing: transmit and recalc are hidden and undo is shown; the handle button is
			// not touched.
			getView().setVisible(Boolean.FALSE, LABEL_TRANSMITTING_STATUS_KEY, BTN_TRANSMIT_KEY, BTN_RECALCULATE_KEY);
			getView().setVisible(Boolean.TRUE, BTN_CANCEL_HANDLE_KEY, LABEL_PROCESSING_STATUS_KEY);
			getView().setVisible(Boolean.FALSE, LABEL_HANDLED_STATUS_KEY);
		}
	}

	//按钮状态管理：单据状态
	private void setBtnStatus(String billStatus) {
		// Temp bill: submit is shown and enabled and audit is hidden; bill statuses other than the
		// three here leave the buttons as the handle status set them.
		if (RiskHandleBillStatusEnum.TEMP.getCode().equals(billStatus)){//暂存
			getView().setVisible(Boolean.TRUE, BTN_SUBMIT_KEY,BTN_TRANSMIT_KEY, BTN_RECALCULATE_KEY);
			getView().setVisible(Boolean.FALSE,BTN_AUDIT_KEY);
			getView().setEnable(true, BTN_SUBMIT_KEY);//可提交
		} else if(RiskHandleBillStatusEnum.SUBMIT.getCode().equals(billStatus)){//提交
			// Submit is hidden and then shown again on the next line; the last call wins, so it
			// ends visible but disabled next to an enabled audit button.
			getView().setVisible(Boolean.FALSE,BTN_SUBMIT_KEY,BTN_HANDLE_KEY, BTN_TRANSMIT_KEY, BTN_RECALCULATE_KEY);
			getView().setVisible(Boolean.TRUE,BTN_AUDIT_KEY,BTN_SUBMIT_KEY);
			getView().setEnable(false, BTN_SUBMIT_KEY);//不可提交
			getView().setEnable(true, BTN_AUDIT_KEY);
		} else if(RiskHandleBillStatusEnum.AUDIT.getCode().equals(billStatus)) {//审核
			// Audited: unaudit is shown and audit is disabled.
			getView().setVisible(Boolean.TRUE, BTN_UNAUDIT_KEY);
			getView().setVisible(Boolean.FALSE,BTN_SUBMIT_KEY,BTN_HANDLE_KEY, BTN_TRANSMIT_KEY, BTN_RECALCULATE_KEY);
			getView().setEnable(false, BTN_AUDIT_KEY);
		}
	}

	/**
	 * 初始化处理指引和转交的结果
	 *
	 * @param riskResultObject 风险结果的动态对象
	 */
	private void initRiskHandleDetail(DynamicObject riskResultObject) {
		// Loads only the manual handle records (type "rgcl") of this result, newest first, and
		// adds one handlentryentity row for each.
		DynamicObject[] handResultList = BusinessDataServiceHelper.load("tctrc_handle_entity",
				"result,handleoption,handler,time,attachmentfield", new QFilter[]{
						new QFilter("resultid", "=", riskResultObject.getString("id"))
								.and("type", "=", "rgcl")
		}, "time desc");
		// The flag turns false after the first record whatever it holds, so attachments are copied
		// only into the first (newest) row, and only when that record has any.
		boolean flag = true;
		for (DynamicObject handleDetail : handResultList) {
			int index = getModel().createNewEntryRow("handlentryentity");
			getModel().setValue("result", handleDetail.getString("result"), index);
			getModel().setValue("handleoption", handleDetail.getString("handleoption"), index);
			getModel().setValue("handler", handleDetail.getLong("handler.id"), index);
			getModel().setValue("time", handleDetail.getDate("time"), index);
			DynamicObjectCollection attachmentfield = handleDetail.getDynamicObjectCollection("attachmentfield");
			if (EmptyCheckUtils.isEmpty(attachmentfield)){
				flag=false;
			}
			if (EmptyCheckUtils.isNotEmpty(attachmentfield)&&flag){
				// The attachment field is set from the array of attachment base data ids.
				getModel().setValue("attachmentfield", attachmentfield.stream()
						.map(v -> v.getLong("fbasedataid_id"))
						.collect(Collectors.toList()).toArray(), index);
				flag=false;
			}
		}
	}

	private void initPolicies(DynamicObject riskObject) {
		DynamicObjectCollection policies = riskObject.getDynamicObjectCollection(ENTRY_POLICIES_KEY);
		for (DynamicObject policy : policies) {
			// One policies entry row per policy of the risk; the policiesurl stored here is what
			// hyperLinkClick opens.
			int index = getModel().createNewEntryRow(ENTRY_POLICIES_KEY);
			getModel().setValue("policiesname", policy.get("policiesname"), index);
			getModel().setValue("policiesurl", policy.get("policiesurl"), index);
			getModel().setValue("policyarticles", policy.getString("policyarticles"), index);

		}
	}

	protected void updateImageControlImageUrl(String imageControlKey, String imageUrl) {
		// Replaces the control's imageKey metadata with the given path.
		Map<String, Object> imageUrlMap = new HashMap<>(1);
		imageUrlMap.put("imageKey", imageUrl);
		getView().updateControlMetadata(imageControlKey, imageUrlMap);
	}

	/**
	 * 初始化其他业务内容
	 *
	 */
	public abstract void initOtherBizContent(DynamicObject riskResultObject);

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// 依据政策外链
		int rowIndex = evt.getRowIndex();
		// Reads the URL from the clicked row of the policies grid, the only grid this plugin
		// registered with.
		String policyUrl = (String) getModel().getValue("policiesurl", rowIndex);
		this.getView().openUrl(policyUrl);
	}

	@Override
	public void setFilter(SetFilterEvent evt) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Operations that failed or returned no result do nothing here.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}
		String operateKey = args.getOperateKey();
		// Refresh is not handled here but in itemClick; the four workflow keys share submit, which
		// passes the key on.
		switch (operateKey) {
			case BTN_RECALCULATE_KEY:
				recalculate();
				break;
			case BTN_HANDLE_KEY:
				handle();
				break;
			case BTN_CANCEL_HANDLE_KEY:
				cancelHandle();
				break;
			case BTN_TRANSMIT_KEY:
				transmit();
				break;
			case BTN_HANDLE_RESULT_LIST_KEY:
				showHandleResultList();
				break;
			case BTN_EVALUATE_KEY:
				evaluate();
				break;
			case BTN_SUBMIT_KEY:
			case BTN_UNSUBMIT_KEY:
			case BTN_AUDIT_KEY:
			case BTN_UNAUDIT_KEY:
				submit(operateKey);
				break;
			default:
				break;
		}
	}

	private void recalculate() {
		long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
		String runOrgId = getPageCache().get(CACHE_RUN_ORG_ID_KEY);
		// When the organization check on the cached run organization returns true, recalculation
		// stops here.
		if (OrgCheckUtil.checkById(getView(),runOrgId,"tctrc","tctrc_risk_run_list")) {
			return;
		}
		DynamicObject riskResult = RiskResultBusiness.getDataById(resultId, "id,risk.enable");
		// A disabled risk is rejected before any calculation starts.
		if (!riskResult.getBoolean("risk.enable")) {
			getView().showErrorNotification(ResManager.loadKDString("当前指标已禁用。", "AbstractRiskResultDetailPlugin_3", "taxc-tctrc-formplugin"));
			return;
		}
		boolean success = true;
		// Failures are caught and logged so that the operation log below is written for both
		// outcomes, carrying the success flag.
		try {
			// 重新计算
			RiskCalculateServiceCalHelper.riskRunResultRecalculate(Stream.of(resultId).collect(Collectors.toList()),RiskCalculateServiceCalHelper.RunTypeEnum.RE_CALCULATION, HandleEntityTypeEnum.RE_CALCULATION);
		} catch (Exception e) {
			logger.error("========kd.taxc.tctrc.formplugin.result.AbstractRiskResultDetailPlugin.recalculate()===error:{}", e.getMessage(), e);
			success = false;
		}
		OperatorLogUtils.recordOperatelog(getRiskNumber(resultId), getView().getEntityId(), OperateCodeEnum.RECALCULATE, success);
		if (!success) {
			getView().showErrorNotification(ResManager.loadKDString("计算失败。", "AbstractRiskResultDetailPlugin_1", "taxc-tctrc-formplugin"));
		} else {
			// 计算成功，刷新页面
			refresh();
		}

	}

	private String getRiskNumber(long resultId) {
		// The risk number is read through the risk reference of a freshly loaded result.
		if (EmptyCheckUtils.isNotEmpty(resultId)) {
			DynamicObject riskResultDynamicObject = getRiskResultDynamicObject(resultId);
			return riskResultDynamicObject.getDynamicObject("risk").getString("number");
		}
		return "";
	}

	private String getRiskHandleRiskResult(DynamicObject riskResultObject) {
		String riskType = riskResultObject.getString("risk.risktype");
		// Number-type risks pass on the plain result field; every other type passes the json
		// field.
		if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
			return riskResultObject.getString("result");
		} else {
			return riskResultObject.getString("json");
		}
	}

	protected String getFormatNoValueString() {
		// Localized "no data" placeholder for subclasses to show in empty fields.
		return ResManager.loadKDString("无数据", "AbstractResultPlugin_28", "taxc-tctrc-formplugin");
	}

	public void setDateStrByCalTypeSingle(DynamicObject riskResultObject, String startDateStr, String endDateStr) {
		// Parses both date strings, splits the range into calculation periods for the record's
		// caltype with CalUtils.getCalDate, and has RiskService write the date string onto the
		// record once per period, in order.
		String calType = riskResultObject.getString(CALTYPE);
		Date startDate = kd.taxc.tctrc.common.util.DateUtils.stringToDate(startDateStr);
		Date endDate = kd.taxc.tctrc.common.util.DateUtils.stringToDate(endDateStr);
		List<Map<String, Date>> dateList = CalUtils.getCalDate(calType, startDate, endDate);
		for (Map<String, Date> dateMap : dateList) {
			RiskService.setDateStrByCalType(calType, dateMap, riskResultObject);
		}
	}




	private void handle() {
		long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
		DynamicObject riskResultObject = RiskResultBusiness.queryDataById(resultId, "risk.id,risk.risktype,result,json,transmit.id,status");
		// While a result is being transmitted, only the user it was transmitted to may enter a
		// handle guide, and anyone else gets a KDBizException; other statuses go straight to the
		// page.
		long transmit = riskResultObject.getLong("transmit.id");
		// 转交中的不能被其他人处理, 只有转交后的处理人可以录处理指引
		if (RiskResultStatusEnum.TRANSMITTING.getCode().equals(riskResultObject.getString("status"))) {
			if (RequestContext.get().getCurrUserId() != transmit) {
				throw new KDBizException(ResManager.loadKDString("“转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。", "AbstractRiskResultDetailPlugin_0", "taxc-tctrc-formplugin"));
			}
		}
		// 显示处理指引
		Map<String, Object> customMap = new HashMap<>(5);
		customMap.put(CACHE_RESULT_ID_KEY, resultId);
		customMap.put("riskId", riskResultObject.get("risk.id"));
		customMap.put("riskType", riskResultObject.get("risk.risktype"));
		customMap.put("riskResult", getRiskHandleRiskResult(riskResultObject));
		Map<String, Object> openHandlePageParam = getOpenHandlePageParam();
		// Subclass parameters are merged after the base keys, so a subclass can override resultid,
		// riskId, riskType or riskResult.
		if (MapUtils.isNotEmpty(openHandlePageParam)) {
			customMap.putAll(openHandlePageParam);
		}
		PageShowCommon.showForm(ShowType.Modal, "tctrc_risk_result_handle", getView(), customMap, this);
	}

	/**
	 * 显示处理指引页面的参数
	 *
	 * @return 处理指引的参数
	 */
	protected abstract Map<String, Object> getOpenHandlePageParam();

	/**
	 * 转交页面的参数
	 *
	 * @return 转交页面所需的参数
	 */
	protected abstract Map<String, Object> getOpenTransmitPageParam();

	private void cancelHandle() {
		long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
		DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId, "id,risk,status,transmit");
		// Nothing is saved here: after undoCheck, the user is asked to confirm, and the status
		// change happens in confirmCallBack under the callback id "undo".
		if (null == riskResultObject) {
			return;
		}
		// 1. 校验能否取消处理
		RiskDealUtil.undoCheck(riskResultObject);

		// 2. 下发提示
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CANCEL_HANDLE_KEY, this);
		getView().showConfirm(ResManager.loadKDString("“取消处理”后的风险数据可以重新录入处理指引也可以重新计算，确定继续取消吗？", "AbstractResultPlugin_24", "taxc-tctrc-formplugin"), MessageBoxOptions.OKCancel, confirmCallBacks);
	}

	private void transmit() {
		long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
		// Loads the fields that checkRecord and the transmit page parameters need.
		DynamicObject riskResultObject = RiskResultBusiness.queryDataById(resultId, "status,transmit.id,risk.risktype,result,json,runorg,billstatus");
		// 检查能否转交
		RiskDealUtil.checkRecord(riskResultObject, RiskHandlerEnum.TRANSMIT);
		// 打开转交页面
		Map<String, Object> customMap = new HashMap<>(2);
		customMap.put(CACHE_RESULT_ID_KEY, resultId);
		customMap.put("json", getRiskHandleRiskResult(riskResultObject));
		customMap.put(RUNORG,riskResultObject.getString(RUNORG));
		Map<String, Object> openTransmitPageParam = getOpenTransmitPageParam();
		// As in handle, subclass parameters merged last win over the base keys resultid, json and
		// runorg.
		if (MapUtils.isNotEmpty(openTransmitPageParam)) {
			customMap.putAll(openTransmitPageParam);
		}
		PageShowCommon.showForm(ShowType.Modal, RiskHandlerEnum.TRANSMIT.getFormId(), getView(), customMap, this);
	}

	/**
	 * 显示处理结果列表
	 */
	private void showHandleResultList() {
		// 1. 获取结果id
		long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
		// 2. 打开处理结果列表
		Map<String, Object> customMap = new HashMap<>(1);
		customMap.put(CACHE_RESULT_ID_KEY, resultId);
		// The list page gets only the result id.
		PageShowCommon.showForm(ShowType.Modal, "tctrc_handle_result_list", getView(), customMap, this);
	}

	private void evaluate() {
		long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
		DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId);
		// The entries are added to the custom parameter map taken from this form's show parameter.
		// "number" holds a one-element list with the risk id, and "stars" starts empty.
		Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
		customMap.put("user", RequestContext.get().getCurrUserId());
		customMap.put("number", Stream.of(riskResultObject.getLong("risk.id")).collect(Collectors.toList()));
		customMap.put("datasource", "1");
		customMap.put("orgid", riskResultObject.getString("runorg.id"));
		customMap.put("riskname", riskResultObject.getString("risk.name"));
		customMap.put("stars", "");
		PageShowCommon.showForm(ShowType.Modal, "tctrc_evaluation_frame", this.getView(), customMap, this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Only the refresh item is handled here; the other toolbar keys arrive as operations in
		// afterDoOperation.
		if (BTN_REFRESH_KEY.equals(key)) {
			refresh();
		}
	}

	private void refresh() {
		// Runs the form's "refresh" operation, which is also what recalculate, confirmCallBack and
		// submit end with on success.
		getView().invokeOperation("refresh");
	}

	@Override
	public void click(EventObject evt) {
		// Click events from sources that are not controls are ignored.
		if (!(evt.getSource() instanceof Control)) {
			return;
		}
		String controlKey = ((Control) evt.getSource()).getKey();
		if ("policydetail".equals(controlKey)) {
			// Shows the articles of the currently selected policy row in tctrc_policy_dialog, with
			// a caption built from that row's policy name.
			int index = this.getModel().getEntryCurrentRowIndex("policies");
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("policies", index);
			String msg = entryRowEntity.getString("policyarticles");
			String caption = String.format(ResManager.loadKDString("依据%s", "AbstractResultPlugin_18", "taxc-tctrc-formplugin"), entryRowEntity.getString("policiesname"));

			FormShowParameter param = new FormShowParameter();
			param.setFormId("tctrc_policy_dialog");
			param.setCaption(caption);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCustomParam("msg",msg);
			this.getView().showForm(param);
		}else if ("labelaptitle".equals(controlKey)) {
			// Shows the overall risk description already written to the model by
			// initCommonContent.
			String msg = (String) this.getModel().getValue("riskdescall");
			String caption = ResManager.loadKDString("风险提示", "AbstractResultPlugin_19", "taxc-tctrc-formplugin");

			FormShowParameter param = new FormShowParameter();
			param.setFormId("tctrc_policy_dialog");
			param.setCaption(caption);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCustomParam("msg",msg);
			this.getView().showForm(param);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only the "undo" confirmation answered with Yes acts; any other answer leaves the result
		// unchanged.
		if (BTN_CANCEL_HANDLE_KEY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
			// 1. 取消处理
			long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
			DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId, "id,risk,status,transmit,json,result");
			// The result goes back to the TO_DO status and is saved before the handle record is
			// written.
			riskResultObject.set("status", DealStatusEnum.TO_DO.getCode());
			SaveServiceHelper.save(new DynamicObject[]{riskResultObject});
			// 2. 保存处理记录
			DynamicObject riskResultHandleObject = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_result_handle");
			riskResultHandleObject.set("handler", RequestContext.get().getCurrUserId());
			riskResultHandleObject.set("result", RiskHandleResultEnum.CANCEL_HANDLE.getCode());
			riskResultHandleObject.set("time", new Date());
			riskResultHandleObject.set("resultid", resultId);
			riskResultHandleObject.set("handletype", "rgcl");
			String riskHandleRiskResult = getRiskHandleRiskResult(riskResultObject);
			riskResultHandleObject.set("riskresult", riskHandleRiskResult);
			SaveServiceHelper.save(new DynamicObject[]{riskResultHandleObject});

			// 3. 界面刷新
			refresh();
		}
	}


	/**
	 * Every full load of the result in this class goes through here, so a subclass can change how
	 * the record is fetched.
	 */
	protected DynamicObject getRiskResultDynamicObject(Long resultId) {
		return RiskResultBusiness.getDataById(resultId);
	}

	protected void showMessage(IFormView view, String message) {
		// The tip is shown only when a view is given.
		if (EmptyCheckUtils.isNotEmpty(view)) {
			view.showTipNotification(message);
		}
	}

	//单据的审核相关
	private void submit(final String operateKey) {
		// Unlike the other handlers, this reads the id from the show parameters, not the page
		// cache, and a missing id ends without a message.
		Long resultId = getResultId();
		if (resultId == null) {
			return;
		}
		//判断是否已经有汇总审批单
		HzspBillBusiness hzspBillBusiness = new HzspBillBusiness();
		// Asks whether a summary approval bill already exists for this result under the bill key
		// mapped from tctrc_handle_list; if so, the step must be done on that bill.
		Map<Long, Boolean> hzspMap = hzspBillBusiness.queryBillIsCreateHzspBillByBillIdAndBillKey(new Object[]{resultId}, hzspBillBusiness.queryHzspBilKeylByBizKey("tctrc_handle_list"));
		// containsKey guards the unboxing of the Boolean on the next line.
		if (hzspMap.containsKey(resultId)){
			if (hzspMap.get(resultId)){
				getView().showErrorNotification(ResManager.loadKDString("已生成汇总审批单，请在汇总审批单进行操作。", "AbstractRiskResultDetailPlugin_2", "taxc-tctrc-formplugin"));
				return;
			}
		}
		List<String> pkIdList = new ArrayList<>(Collections.singletonList(String.valueOf(resultId)));
		// RiskHandleWorkflowUtils.submit runs the operation named by operateKey on the single
		// result id.
		ValidDataResultVo validDataResultVo = RiskHandleWorkflowUtils.submit(pkIdList, operateKey, "tctrc_handle_list", getView());
		if (validDataResultVo.getSuccess()) {
			getView().showSuccessNotification(validDataResultVo.getMessage());
			//根据风险结果标记控制按钮的状态
			DynamicObject riskResultDynamicObject = getRiskResultDynamicObject(resultId);
			List<String> riskLevelIds = Arrays.asList(RiskResultLevelEnum.CALCULATE_ERROR.getCode(), RiskResultLevelEnum.NON_RISK.getCode());
			String handleStatus = riskResultDynamicObject.getString("status");
			String billStatus = riskResultDynamicObject.getString("billstatus");
			String riskLevelId = riskResultDynamicObject.getString("rlevel.id");
			setLabelAndBtnStatusByHandleStatus(riskLevelId,handleStatus, riskLevelIds);
			setBtnStatus(billStatus);
			//反审核时同步更新汇总审批单
			if (BTN_UNAUDIT_KEY.equals(operateKey)) {
				try {
					hzspBillBusiness.updateHzspBillByBiz("tctrc_handle_list", new String[]{String.valueOf(resultId)}, operateKey);
				} catch (Exception e1) {
					logger.info("DeclarePayHelper.triggerChangeStatusEvent error."+e1.getMessage());
				}
			}
			refresh();
		} else {
			// A failed step shows its message as a tip and leaves the buttons as they were.
			getView().showTipNotification(validDataResultVo.getMessage());
		}
	}

	private void initCommon(IDataModel model, DynamicObject riskResultObject) {
		// Copies the run organization object and the calculation type and dates unchanged from the
		// record into the model.
		model.setValue(RUNORG, riskResultObject.getDynamicObject(RUNORG));
		model.setValue(CALTYPE, riskResultObject.getString(CALTYPE));
		model.setValue(STARTDATE, riskResultObject.get(STARTDATE));
		model.setValue(ENDDATE, riskResultObject.get(ENDDATE));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

	}

}
