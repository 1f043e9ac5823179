/*
 * Lists saved checkup reports and limits them to the organizations the current user is permitted
 * to see. The "startdate" column shows the whole range as one formatted text. Clicking its
 * hyperlink opens the checkup home page in record mode for that report. The custom parameters
 * passed use the keys the home page reads in afterCreateNewData.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tctrc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class TctrcCheckupReportList extends AbstractListPlugin {

	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The filters are added to the event's own list, so they combine with any filters already
		// set there.
		List<QFilter> qFilters = e.getQFilters();

		// 权限过滤
		TaxResult<List<Long>> permittedOrgResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(
				Long.valueOf(RequestContext.get().getUserId()), "tctrc", "tctrc_checkup_report_list", "47150e89000000ac");
		// When the permission lookup fails or returns nothing, filtering on id -1 shows no report.
		if (permittedOrgResult != null && permittedOrgResult.isSuccess() && CollectionUtils.isNotEmpty(permittedOrgResult.getData())) {
			qFilters.add(new QFilter("org.id", "in", permittedOrgResult.getData()));
		} else {
			qFilters.add(new QFilter("id", "=", -1L));
		}
	}

	/**
	 * packageData
	 *
	 * @param e
	 */
	public void packageData(PackageDataEvent e) {
		DynamicObject data = e.getRowData();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
		// Only the start date column is reformatted. It shows start "~" end in the current user's
		// date format, and the end date column keeps its own value.
		if ("startdate".equals(columnDesc.getKey())) {
			String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
			String skssqq = DateUtils.format(data.getDate("startdate"), dateFormat);
			String skssqz = DateUtils.format(data.getDate("enddate"), dateFormat);
			e.setFormatValue(skssqq + "~" + skssqz);
		}
	}

	// 超链接单击事件
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 单击“起止日期”超链接，打开对应的检查首页，其他地方单击超链接，保持不变
		if (StringUtils.equals("startdate", args.getHyperLinkClickEvent().getFieldName())) {
			// Cancelling stops the list's default hyperlink handling, so only the home page opens.
			// Links in other columns are left unchanged.
			args.setCancel(true);// 取消事件
			BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
			ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
			Long sbbid = (Long)currentSelectedRowInfo.getPrimaryKeyValue();

			// The report is reloaded by its primary key to get the org and the range for the home
			// page header.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctrc_checkup_report_list",
					"id,org,startdate,enddate", new QFilter[] {new QFilter("id", "=", sbbid)});
			// 构建基本参数
			FormShowParameter param = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<>(4);
			customParams.put("sbbid", sbbid);
			// The "true" string puts the home page in record mode, which reopens this report
			// instead of creating a new one.
			customParams.put("isrecord", Boolean.TRUE.toString());
			customParams.put("org", dynamicObject.getDynamicObject("org").getLong("id"));
			customParams.put("startdate", dynamicObject.getDate("startdate"));
			customParams.put("enddate", dynamicObject.getDate("enddate"));

			param.setFormId("tctrc_checkup_home");
			param.setCustomParams(customParams);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}
	}
}
