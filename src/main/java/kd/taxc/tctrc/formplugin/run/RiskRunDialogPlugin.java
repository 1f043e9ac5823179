/*
 * Runs risk calculation for the run-list ids passed in the "pks" custom parameter over a chosen
 * range of periods. When the dialog is created, it shows the "count" parameter. If the count is 50
 * or more, it reserves a run-log number from the code rule and shows the log field and button. On
 * "buttonap" the period is widened to whole months and validated. Fewer than 50 ids are calculated
 * synchronously with per-period errors shown; 50 or more go to a thread-pool task tied to a new
 * run log. The other two buttons open the result or log list and close the dialog, so "count" and
 * "pks" must agree for the reserved number to exist.
 */
package kd.taxc.tctrc.formplugin.run;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.business.calculate.task.RiskManualCalculateByRiskRunListTask;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.task.RiskRunLogHelper;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 风险运行弹窗：对所选运行清单批量计算风险
 *
 */
public class RiskRunDialogPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(RiskRunDialogPlugin.class);
	public static final String LIST_FORM_ID="tctrc_risk_run_list";

	@Override
	public void registerListener(EventObject e) {
		// "buttonap" starts the calculation, "checkresult" opens the result list and "queryrunlog"
		// opens the run-log list.
		this.addClickListeners("buttonap","checkresult","queryrunlog");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// "count" and "pks" are custom parameters supplied by whatever opened this dialog.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object count = customParams.get("count");
		// Without a count, the label stays empty and the visibility of the log field and button is
		// left unchanged.
		if(count==null){
			return;
		}
		Label label = (Label) this.getControl("count");
		label.setText(count+"");
		// 数量较多时异步运行，预先生成运行日志编号
		if(Long.parseLong(String.valueOf(count))>=50L){
			// A blank run-log entity is created only as input for the code rule service and is not
			// saved here.
			DynamicObject dynamicObject= BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log");
			ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
			// Takes a number from the rule. An empty number means no code rule is configured, so
			// the dialog setup is aborted.
			String number = codeRuleService.getNumber("tctrc_risk_run_log", dynamicObject, null);
			if(EmptyCheckUtils.isEmpty(number)){
				throw new KDBizException(ResManager.loadKDString("请先去配置编码规则。","RiskRunDialogPlugin_9","taxc-tctrc-formplugin",new Object[0]));
			}
			// Kept in the model so the asynchronous branch of click can read it back as the
			// run-log bill number.
			this.getModel().setValue("riskrunlogbillno",number);
			this.getView().setVisible(Boolean.TRUE,"riskrunlogbillno","queryrunlog");
		}else {
			this.getView().setVisible(Boolean.FALSE,"riskrunlogbillno","queryrunlog");
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if("buttonap".equals(control.getKey())){
			// The range is widened to whole months: a start in mid-month moves to the first day of
			// that month, and the end moves to the last day of its month.
			Date startdate = (Date) this.getModel().getValue("caldate_startdate");
			startdate = DateUtils.getFirstDateOfMonth(startdate);
			Date enddate = (Date) this.getModel().getValue("caldate_enddate");
			enddate = DateUtils.getLastDateOfMonth(enddate);

			if(startdate==null||enddate==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入计算期间。","RiskRunDialogPlugin_0","taxc-tctrc-formplugin",new Object[0]),3000);
				return;
			}

			// The start must not be later than now; a start month after the current one is
			// rejected.
			if(startdate.compareTo(new Date())>0) {
				this.getView().showTipNotification(ResManager.loadKDString("计算期间开始时间必须≤当前时间。","RiskRunDialogPlugin_1","taxc-tctrc-formplugin",new Object[0]),3000);
				return;
			}

			enddate = DateUtils.getLastDateOfMonth(enddate);
			if(startdate.compareTo(enddate)>0) {
				this.getView().showTipNotification(ResManager.loadKDString("计算期间开始时间必须≤结束时间。","RiskRunDialogPlugin_2","taxc-tctrc-formplugin",new Object[0]),3000);
				return;
			}

			ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
			progressBar.setPercent(0);

			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String pks = (String) customParams.get("pks");
			// Each id must parse as a long. In the synchronous branch a bad id is caught and shown
			// as a calculation failure; in the asynchronous branch the exception is not caught.
			String[] ids = pks.split(",");
			String errorMsg=null;
			// Filled by the calculation helper, with each key mapped to the periods that were
			// skipped because they are already handled.
			Map<String, List<String>> errorMap = new HashMap<>(16);
			if(ids.length<50){
				try {
					// The helper calculates in the caller's thread, so the dialog waits until it
					// returns.
					RiskCalculateServiceCalHelper.riskRunListCalculate(Arrays.stream(ids).map(p -> Long.parseLong(p)).collect(Collectors.toList()), startdate, enddate, RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION,errorMap,HandleEntityTypeEnum.MANUAL_CALCULATION);
					this.getView().showSuccessNotification(ResManager.loadKDString("计算成功，可前往结果列表查看。","RiskRunDialogPlugin_7","taxc-tctrc-formplugin",new Object[0]));
					if(MapUtils.isNotEmpty(errorMap)){
						StringBuilder sb = new StringBuilder();
						// Each entry becomes the key, a period label, the periods joined by commas
						// and a suffix saying they are handled and cannot be recalculated.
						errorMap.forEach((k,v)->sb.append(k).append(ResManager.loadKDString("属期为","RiskRunDialogPlugin_6","taxc-tctrc-formplugin",new Object[0])).append(v.stream().collect(Collectors.joining(","))).append(ResManager.loadKDString("状态为已处理，不能重新计算。","RiskRunDialogPlugin_8","taxc-tctrc-formplugin",new Object[0])));
						// The final character of the built text is removed before the message is
						// shown.
						errorMsg= sb.substring(0,sb.length()-1);
					}
					// The error notice follows the success notice, so partly skipped runs show
					// both.
					if(StringUtil.isNotEmpty(errorMsg)){
						this.getView().showErrorNotification(errorMsg);
					}
				}catch (Exception e){
					// Any failure in the synchronous run gets one generic message, and the cause
					// is written to the log.
					this.getView().showErrorNotification(ResManager.loadKDString("计算失败。","RiskRunDialogPlugin_11","taxc-tctrc-formplugin",new Object[0]));
					logger.error("========kd.taxc.tctrc.formplugin.run.RiskRunDialogPlugin.click=====error:{}",e.getMessage(),e);
				}
			}else {
				// This number was reserved in afterCreateNewData when the count was 50 or more.
				String no = (String) this.getModel().getValue("riskrunlogbillno");
				DynamicObject riskRunLog = RiskRunLogHelper.addRiskRunLog(no, "2");
				// The task runs in the pool, and the success notice below only confirms that it
				// was submitted.
				ThreadPoolsService.getInstance().submitFutrue(new RiskManualCalculateByRiskRunListTask(startdate,enddate,Arrays.stream(ids).map(p -> Long.parseLong(p)).collect(Collectors.toList()),riskRunLog));
				this.getView().showSuccessNotification(ResManager.loadKDString("风险正在运行中，可点击日志查看运行状态。","RiskRunDialogPlugin_12","taxc-tctrc-formplugin",new Object[0]));
			}
		}else if ("checkresult".equals(control.getKey())) {
			// The result list opens in a new main tab of the parent view; "true" is returned to
			// the parent before the dialog closes.
			PageShowCommon.showBillList(ShowType.MainNewTabPage,"tctrc_risk_run_result", this.getView().getParentView(),null);
			this.getView().returnDataToParent("true");
			this.getView().close();
		}else if ("queryrunlog".equals(control.getKey())) {
			PageShowCommon.showBillList(ShowType.MainNewTabPage,"tctrc_risk_run_log", this.getView().getParentView(),null);
			this.getView().returnDataToParent("true");
			this.getView().close();
		}
	}
}
