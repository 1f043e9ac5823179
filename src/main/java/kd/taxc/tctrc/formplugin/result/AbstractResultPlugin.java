/*
 * Base for result pages that leaves the business content to the subclass's init and supplies
 * shared helpers. These cover labels for the calculation process, a per-period element series and
 * the line chart that draws it, removal of dynamically added controls, and clearing the transmit
 * target of run results. getElementsByPeriod returns two index-aligned lists that initChart reads
 * back under the same keys.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 要素核对、抽样结果页面的基类：公共部分由 AbstractRiskResultDetailPlugin 填充，业务内容由子类的 init 给出；
 * 另有标签、要素图表和取消处理后的清理
 */
public abstract class AbstractResultPlugin extends AbstractRiskResultDetailPlugin {
    protected static final String ELEMENT_DESC_NO = ResManager.loadKDString("暂无描述。", "AbstractResultPlugin_30", "taxc-tctrc-formplugin");
    /**
     * Keys shared by getElementsByPeriod and initChart; renaming one side breaks the chart.
     */
    private static final String CHART_PERIOD = "period";
    private static final String CHART_VALUE = "value";

    /**
     * 业务内容
     *
     * @param dynamicObject 风险结果
     */
    protected abstract void init(DynamicObject dynamicObject);

    @Override
    public void initOtherBizContent(DynamicObject riskResultObject) {
        // The inherited hook for page-specific content is passed straight to the subclass's init.
        init(riskResultObject);
    }

    @Override
    protected Map<String, Object> getOpenHandlePageParam() {
        // Neither the handle page nor the transmit page gets extra parameters from this base.
        return null;
    }

    @Override
    protected Map<String, Object> getOpenTransmitPageParam() {
        return null;
    }

    /** 取消处理后清理：结果不再转交给任何人 */
    public static void cancelundo(Object[] ids) {
        // Ids without a run result are not loaded and are skipped; all results that are found are
        // saved in one call.
        DynamicObject[] results = BusinessDataServiceHelper.load("tctrc_risk_run_result", "id,transmit", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject result : results) {
            result.set("transmit", null);
        }
        SaveServiceHelper.save(results);
    }

    protected LabelAp createLabelAp(String key, String text) {
        return LabelUtils.createLabel1(key, text, null);
    }

    protected LabelAp createLabelApTitle(String key, String text) {
        return LabelUtils.createLabelAp(key, text, 12, "#999", "", "");
    }

    protected LabelAp createLabelApNameTitle(String key, String text) {
        return LabelUtils.createLabelAp(key, text, 14, "#1b1b28", "", "600");
    }

    /** 计算过程的一项：要素显示名称与值，运算符只显示自身 */
    protected LabelAp createLabel(String key, String name, String value, boolean clickable) {
        // Operands show their name and value and can be clicked; operators pass clickable false
        // and show only their name.
        LabelAp label = LabelUtils.createLabel1(key, clickable ? name + " " + value : name, null);
        label.setClickable(clickable);
        return label;
    }

    /** 计算过程标签的 key：label_&bottom_&要素编码_&序号 */
    protected String createElementLableKey(Formula formula, int index, boolean isBottom) {
        // For element code T and index 2 the key is label_&bottom_&T_&2.
        return "label_&bottom_&" + formula.getCode() + "_&" + index;
    }

    /** 删除缓存 cacheKey 中记下的控件（逗号分隔） */
    protected void doClearOldControl(Container container, String cacheKey) {
        // Nothing is deleted when the cache has no entry or an empty one, and the cache entry
        // itself is left as it is.
        String keys = getPageCache().get(cacheKey);
        if (StringUtil.isNotEmpty(keys)) {
            container.deleteControls(keys.split(","));
        }
    }

    protected String getCalNoValueMessage() {
        return ResManager.loadKDString("要素取数为空或分母为零，无法计算。", "AbstractResultPlugin_31", "taxc-tctrc-formplugin");
    }

    protected void showMessage(IFormView view) {
        showMessage(view, getCalNoValueMessage());
    }

    /**
     * 要素在组织各期间（按频率，从开始日期前 beforeCount 个期间起）的取数：period 为期间（yyyy-MM），value 为值（无数据为空）
     */
    protected Map<String, List> getElementsByPeriod(long orgId, String eleCode, String calType, Date startDate, Date endDate, int beforeCount) {
        TimeDeviatedEnum type = TimeDeviatedEnum.getByDeviatedType(calType);
        Calendar from = Calendar.getInstance();
        from.setTime(startDate);
        // Moves the start back by beforeCount periods of the frequency's length, or by single
        // months when calType matches no TimeDeviatedEnum. For example, beforeCount 2 on a
        // three-month frequency starts six months earlier.
        from.add(Calendar.MONTH, -beforeCount * (type == null ? 1 : type.getMonths()));
        List<String> periods = new ArrayList<>();
        List<BigDecimal> values = new ArrayList<>();
        // One element query runs per period, so both lists grow by exactly one entry each and stay
        // aligned.
        for (Map<String, Date> period : CalUtils.getCalDate(calType, from.getTime(), endDate)) {
            DynamicObject row = CalUtils.queryElementResult(orgId, eleCode, period.get(CalUtils.START_DATE), period.get(CalUtils.END_DATE));
            periods.add(DateUtils.format(period.get(CalUtils.START_DATE), "yyyy-MM"));
            // A missing row, or one flagged isemptyfield true, gives null rather than zero.
            values.add(row == null || "true".equals(row.getString("isemptyfield")) ? null : BigDecimalUtil.toBigDecimal(row.getString("value")));
        }
        Map<String, List> result = new HashMap<>(2);
        result.put(CHART_PERIOD, periods);
        result.put(CHART_VALUE, values);
        return result;
    }

    /** 折线图：横轴为期间，一条名为 name 的折线 */
    protected void initChart(Map<String, List> data, String name, String chartKey, boolean showLegend) {
        PointLineChart chart = getControl(chartKey);
        // Clearing first keeps repeated calls from piling series onto the same chart.
        chart.clearData();
        List<String> periods = data.get(CHART_PERIOD);
        chart.createXAxis("", AxisType.category).setCategorys(periods.toArray(new String[0]));
        chart.createYAxis("", AxisType.value);
        List<BigDecimal> values = data.get(CHART_VALUE);
        // BigDecimal values fit the Number array, and null entries are passed through unchanged.
        chart.createLineSeries(name).setData(values.toArray(new Number[0]));
        if (showLegend) {
            chart.setLegendAlign(XAlign.center, YAlign.top);
        }
        chart.refresh();
    }
}
