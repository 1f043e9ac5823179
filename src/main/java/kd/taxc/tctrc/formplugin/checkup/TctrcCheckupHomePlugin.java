/*
 * Drives a tax risk checkup page for one tax organization over a month range inside a single year.
 * In normal mode the user sets the org and range and runs the "checkup" operation.
 * afterDoOperation then validates the input, and refreshView either reopens the newest saved
 * report for that exact range or saves a new report and runs risk calculation for it. The page
 * cache carries the shared state between these steps and the confirm callback: "sbbid" is the
 * report id, "isrecord" marks viewing a saved report, and "isrecheck" forces a new run. In record
 * mode, opened from the report list, the page fills the header from its parameters and invokes
 * "checkup" itself.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.business.riskrunlist.RiskRunListBusiness;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;

public class TctrcCheckupHomePlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(TctrcCheckupHomePlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The report id arrives as a Long, and the flags arrive as strings.
		Long sbbid = (Long)customParams.get("sbbid");
		String isrecord = (String)customParams.get("isrecord");
		// Record mode caches the id and the flag before invoking "checkup", because refreshView
		// reads them from the page cache to reopen that saved report instead of creating a new
		// one.
		if (Boolean.TRUE.toString().equals(isrecord)) {
			// 查历史记录
			this.initHeader(customParams);

			this.getPageCache().put("sbbid", String.valueOf(sbbid));
			this.getPageCache().put("isrecord", isrecord);
			this.getView().invokeOperation("checkup");
		} else {
			this.initData();
			this.putYearToCache();
			String isdownload = (String)customParams.get("isdownload");
			// A value of "1" hides the toolbar. Any other value, or none, shows it.
			if(EmptyCheckUtils.isNotEmpty(isdownload) && "1".equals(isdownload)){
				this.getView().setVisible(Boolean.FALSE,"toolbarap");
			}else{
				this.getView().setVisible(Boolean.TRUE,"toolbarap");
			}
		}
		this.getView().setVisible(Boolean.FALSE, new String[]{"kdanalyzeflex","kdanalyzeresult"});//隐藏进行风险计算分析后的页签（指标和风险结果分析页签）
	}

	private void initHeader(Map<String, Object> customParams) {
		// The start is moved to the first day of its month and the end to the last day of its
		// month, so the later checks compare whole months.
		this.getModel().setValue("org", customParams.get("org"));
		this.getModel().setValue("startdate",
				DateUtils.getFirstDateOfMonth(DateUtils.stringToDate((String)customParams.get("startdate"))));
		this.getModel().setValue("enddate",
				DateUtils.getLastDateOfMonth2(DateUtils.stringToDate((String)customParams.get("enddate"))));
	}

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[]{"toolbarap"});
		this.addClickListeners(new String[]{"upload"});
		// The org picker list is narrowed through orgAddBeforeF7SelectListener each time it opens.
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only "upload" is registered for clicks, so the event source is a button.
		String clickKey = ((Button) evt.getSource()).getKey();
		if ("upload".equalsIgnoreCase(clickKey)) {
			// 跳转到导入页面
			this.showForm("tctrc_import_list");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only a successful "checkup" is handled here. Any other operation, or a failed one,
		// leaves the page and the "checkResult" cache untouched.
		if(args.getOperationResult() != null && args.getOperationResult().isSuccess() &&
				"checkup".equals(args.getOperateKey())) {
			// putYearToCache returns Boolean true or false, or the string "falseButNochange" when
			// the years differ. Only Boolean.TRUE leads to refreshView, and the cached
			// "checkResult" is the value's text.
			Object result = this.putYearToCache();
			DynamicObject dy = (DynamicObject) this.getModel().getValue("org");
			// A missing org overrides even a valid date range, so no report is created without an
			// org.
			if (EmptyCheckUtils.isEmpty(dy)){
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("请选择“税务组织”。","TctrcCheckupHomePlugin_0","taxc-tctrc-formplugin",new Object[0]));
			}
			if (Boolean.TRUE.equals(result)) {
				this.refreshView();
			}
			this.getPageCache().put("checkResult", result.toString());
		}
	}



	/**
	 * 税务组织
	 *
	 * @param event
	 */
	private void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {

		ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
		// The custom params are written through both setCustomParam and the map.
		formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
		formShowParameter.getCustomParams().put("orgFuncId", "40");
		formShowParameter.setCaption(ResManager.loadKDString("税务组织", "TctrcCheckupHomePlugin_1", "taxc-tctrc-formplugin",
				new Object[0]));
		// 过滤出授权组织
		TaxResult<List<Long>> permittedOrgResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(
				Long.valueOf(RequestContext.get().getUserId()), "tctrc", "tctrc_checkup_home", "47150e89000000ac", null);
		TaxResult<List<Long>> licensedOrgResult = TaxcLicenseCheckDataServiceHelper.getOrgByAppId("tctrc", "B");
		List<Long> permittedOrgIds = permittedOrgResult.getData();
		List<Long> licensedOrgIds = licensedOrgResult.getData();
		// An org is offered only if it is both permitted for the user and licensed for the app. An
		// empty or null permitted list turns into an empty id list for the filter.
		if (EmptyCheckUtils.isNotEmpty(permittedOrgIds)) {
			// retainAll changes permittedOrgIds in place.
			permittedOrgIds.retainAll(licensedOrgIds == null ? new ArrayList<>(16) : licensedOrgIds);
		} else {
			permittedOrgIds = new ArrayList<>(16);
		}

		QFilter orgIdsFilter = new QFilter("id", "in", permittedOrgIds);
		formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);

	}

	/**
	 * return:可选范围是否合理，true:开始月份<=结束月份或者结束日期为空，false：相反
	 */
	private boolean validateDate(Date start, Date end) {
		// Both ends are widened to whole months. A start late in a month and an end early in that
		// same month compare as that month's first and last day, so they pass.
		Date enddate = DateUtils.getLastDateOfMonth(end);
		if (null != enddate) {
			Date startdate = DateUtils.getFirstDateOfMonth(start);
			if (startdate.after(enddate)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		if (e.getChangeSet()[ 0 ].getNewValue() == null){
			return;
		}
		Date date = (Date) this.getModel().getValue("startdate");
		Date dateend = (Date) this.getModel().getValue("enddate");
		if (date != null && dateend != null) {
			return;
		}
	}

	/**
	 * This validates the range in three steps: both dates present, start month not after end
	 * month, and same year. A failing check shows its own tip.
	 */
	private Object putYearToCache() {
		Date date = (Date) this.getModel().getValue("startdate");
		Date dateend = (Date) this.getModel().getValue("enddate");
		if (!EmptyCheckUtils.isEmpty(date) && !EmptyCheckUtils.isEmpty(dateend)) {
			boolean result = this.validateDate(date, dateend);
			if (!result) {
				this.getView().showTipNotification(
						ResManager.loadKDString("月份选择不符合要求，开始月份必须≤结束月份。",
								"TctrcCheckupHomePlugin_3", "taxc-tctrc-formplugin", new Object[0]));
				return false;
			}
			boolean issame = validateSameDateYear(date, dateend);
			if (!issame) {
				this.getView().showTipNotification(ResManager.loadKDString("查询范围起止应该为同一年。",
						"TctrcCheckupHomePlugin_4", "taxc-tctrc-formplugin", new Object[0]));
				// The year mismatch returns a string instead of false. It still fails the
				// Boolean.TRUE test in afterDoOperation, but "checkResult" caches different text
				// for it.
				return "falseButNochange";
			}
			return true;
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择“查询范围”。", "TctrcCheckupHomePlugin_2", "taxc-tctrc-formplugin", new Object[0]));
			return false;
		}
	}


	/**
	 * 判断“开始月份”和“结束月份”是否在同一年
	 * return：是同一年true，否则false；
	 * 有一个为空，也返回true；
	 */
	private boolean validateSameDateYear(Date date, Date dateend) {
		if (null != date && null != dateend) {
			int dateYear = DateUtils.getYearOfDate(date);
			int dateendYear = DateUtils.getYearOfDate(dateend);
			if (dateYear != dateendYear) {
				return false;
			}
		}
		return true;
	}

	private void refreshView() {

		String sbbid = getPageCache().get("sbbid");
		String isrecord = getPageCache().get("isrecord");
		// In record mode this only reopens the cached report. It neither creates a record nor runs
		// a calculation.
		if (Boolean.TRUE.toString().equals(isrecord)) {
			this.openPage(isrecord, sbbid);
		} else {
			String isrecheck = getPageCache().get("isrecheck");
			Date startDate = DateUtils.trunc((Date) this.getModel().getValue("startdate"));
			Date endDate = DateUtils.trunc((Date) this.getModel().getValue("enddate"));
			Boolean isreinto = true;
			// The recheck flag is set only by confirmCallBack. It is cleared here so that the next
			// plain checkup looks for an existing report again.
			if ("1".equals(isrecheck)) {
				isreinto = true;
				this.getPageCache().put("isrecheck", null);
			} else {
				// 检查期间此前有记录
				QFilter qFilter = new QFilter("org", "=", this.getModel().getDataEntity().getLong("org.id"));
				QFilter startdateFilter = new QFilter("startDate", "=", startDate);
				QFilter enddateFilter = new QFilter("enddate", "=", endDate);
				qFilter.and(startdateFilter).and(enddateFilter);
				DynamicObjectCollection collection = QueryServiceHelper.query("tctrc_checkup_report_list",
						"id,org,startDate,enddate,createtime", new QFilter[] {qFilter}, "createtime desc");
				// If several reports match, "createtime desc" picks the newest. That report is
				// shown at once and the user is asked whether to recheck, so no new record is made
				// on this pass.
				if (collection.size() > 0) {
					sbbid = collection.get(0).getString("id");
					this.getPageCache().put("sbbid", sbbid);
					this.getPageCache().put("isrecord", Boolean.TRUE.toString());
					this.openPage(Boolean.TRUE.toString(), sbbid);
					isreinto = false;
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("isrecheck", this);
					this.getView().showConfirm(ResManager.loadKDString(
							"当前税务组织已存在检查范围期间的检查报告，是否需要重新检查？",
							"TctrcCheckupHomePlugin_5", "taxc-tctrc-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
				}
			}
			if (isreinto) {
				// 创建此次检查记录
				MainEntityType entityType = EntityMetadataCache.getDataEntityType("tctrc_checkup_report_list");
				// The record is saved first so that its generated id can be cached and passed to
				// the detail page before the calculation runs.
				DynamicObject summary = new DynamicObject(entityType);

				summary.set("org", this.getModel().getDataEntity().getLong("org.id"));
				summary.set("startdate", startDate);
				summary.set("enddate", endDate);
				summary.set("creator", RequestContext.get().getUserId());
				SaveServiceHelper.save(new DynamicObject[] {summary});
				logger.info("id : " + summary.getLong("id"));
				this.getPageCache().put("sbbid", String.valueOf(summary.getLong("id")));
				this.getPageCache().put("isrecord", Boolean.FALSE.toString());
				this.openPage(Boolean.FALSE.toString(), summary.getString("id"));

				// A check list applies if it names this org, is enabled, and covers the whole
				// range: its start is on or before the range start and its end on or after the
				// range end.
				QFilter qFilter = new QFilter("entryentity1.orgid", "in", this.getModel().getDataEntity().getLong("org.id"));
				QFilter startdateFilter = new QFilter("startDate", "<=", startDate);
				QFilter enddateFilter = new QFilter("enddate", ">=", endDate);
				QFilter enableFilter = new QFilter("enable", "=", "1");
				qFilter.and(startdateFilter).and(enddateFilter).and(enableFilter);
				DynamicObjectCollection checkCollection = QueryServiceHelper.query("tctrc_check_list",
						"id,entryentity.riskdefinition as riskids", new QFilter[] {qFilter});
				if(EmptyCheckUtils.isEmpty(checkCollection)){
					// Only when no org-specific list matches are lists with no org entries tried.
					// If those are missing too, the method returns with the report already saved
					// and no calculation or message.
					QFilter allorgfilter = new QFilter("entryentity1.orgid", "is null", null);
					allorgfilter.and(startdateFilter).and(enddateFilter).and(enableFilter);
					checkCollection = QueryServiceHelper.query("tctrc_check_list",
							"id,entryentity.riskdefinition as riskids", new QFilter[] {allorgfilter});
					if(EmptyCheckUtils.isEmpty(checkCollection)){
						return;
					}
				}
				// Each query row is one risk entry of a list, so this holds one id per entry.
				// Duplicates across lists are kept.
				List<Long> riskids = checkCollection.stream().map(row -> row.getLong("riskids")).collect(Collectors.toList());
				List<Long> riskRunListIds = RiskRunListBusiness.queryDataIdByRunOrgRiskId(this.getModel().getDataEntity().getLong("org.id"), riskids);

				boolean success = true;
				try {
					RiskCalculateServiceCalHelper.riskRunListCalculate(riskRunListIds,
							startDate,endDate, RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION,
							new HashMap<>(16), HandleEntityTypeEnum.HEALTH_CHECK_CALCULATION);
				} catch (Exception e) {
					// A failed calculation is logged and shown as an error instead of the success message.
					success = false;
					logger.error("======kd.taxc.tctrc.formplugin.checkup.TctrcCheckupHomePlugin.refreshView====error:{}", e.getMessage(), e);
					this.getView().showErrorNotification(ResManager.loadKDString("计算失败。", "TctrcCheckupHomePlugin_9", "taxc-tctrc-formplugin", new Object[0]));
				}
				// The success notification appears only when the calculation threw nothing.
				if (success) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("风险计算成功，可前往结果列表查看。", "TctrcCheckupHomePlugin_8",
									"taxc-tctrc-formplugin", new Object[0]));
				}


			}
		}
	}

	/**
	 * This handles the "isrecheck" confirm raised in refreshView. Clearing "sbbid" and "isrecord"
	 * first means a re-invoked checkup takes the normal branch rather than record mode.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {// NOSONAR
		String fieldKey = messageBoxClosedEvent.getCallBackId();
		if ("isrecheck".equals(fieldKey)) {
			this.getPageCache().put("sbbid", null);
			this.getPageCache().put("isrecord", null);
			if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				return;
			}

			// After Yes, the checkup runs again through afterDoOperation. refreshView then sees
			// "1" and creates a new record. On any other answer the existing report stays
			// displayed.
			this.getPageCache().put("isrecheck", "1");
			this.getView().invokeOperation("checkup");
		}

	}

	/**
	 * The detail form is embedded in the "content1" container. The date keys here are
	 * "startDate"/"endDate", unlike the lower-case keys the home page reads.
	 */
	private void openPage(String isrecord, String sbbid) {
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("org", this.getModel().getDataEntity().getLong("org.id"));
		customParams.put("startDate", this.getModel().getDataEntity().getDate("startdate"));
		customParams.put("endDate", this.getModel().getDataEntity().getDate("enddate"));
		customParams.put("sbbid", sbbid);
		customParams.put("isrecord", isrecord);
		PageShowCommon.showForm("content1", "tctrc_perfentdetail", this.getView(), customParams);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// This path calls refreshView directly and skips the date and org checks in
		// afterDoOperation.
		if ("refreshFromGridContainer".equals(e.getKey())) {
			this.refreshView();
		}
	}

	private void initData() {
		// Both defaults fall in the current year, so a fresh page passes the same-year check.
		this.getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
		this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth2(new Date()));
	}

	/**
	 * 打开导入页面
	 *
	 * @param formNumber
	 */
	private void showForm(String formNumber) {
		FormShowParameter parameter = new FormShowParameter();
		// 设为模态打开
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formNumber);
		// 设置弹窗关闭回调事件
		parameter.setCloseCallBack(new CloseCallBack(this,"import"));
		// 添加自定义参数
		parameter.setCustomParam("source", "declare");
		parameter.setCustomParam("templatetype", "");
		this.getView().showForm(parameter);
	}
}
