/*
 * Draws a point-line chart that counts risk records per risk level in each month between the
 * parent's start and end dates. It also opens the matching records when a point is clicked.
 * initPointLineChart builds the month axis, queries records, groups them by level ID, and adds one
 * series per level with one count per month. The record IDs behind each point are stored in the
 * page cache as JSON keyed by level name plus month. click rebuilds that key from the clicked
 * series and category and opens the risk handle list, so the chart must have been built before a
 * click can find IDs.
 */
package kd.taxc.tctrc.formplugin.apphome;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.taxc.tctrc.business.riskhandlelist.RiskHandleListBusiness;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.util.DateUtils;

public class TctrcRiskIndicatorHitTrendPlugin extends TctrcHomeCardParentPlugin {
    private static final String AP_POINT_LINE_CHART_SIGN = "pointlinechartap";
    private static final String CACHE_DATA_ID_KEY = "dataIdCacheKey";
    /**
     * 等级风险颜色映射，高风险设置为红色，中风险设置为橙色，低风险设置为蓝色
     */
    private static final Map<String, String> RISK_LEVEL_COLOR_MAP = new HashMap<String, String>(3) {
        {
            put(RiskResultLevelEnum.HIGH_LEVEL_RISK.getCode(), "#F57582");
            put(RiskResultLevelEnum.CENTER_LEVEL_RISK.getCode(), "#FFA940");
            put(RiskResultLevelEnum.LOW_LEVEL_RISK.getCode(), "#40A9FF");
        }
    };
    /***
     * 自定义风险等色颜色集合
     */
    private static final List<String> CUSTOM_RISK_LEVEL_COLOR = Arrays.asList("#9F69E2", "#73D13D", "#45DAD1", "#6682F5", "#F273B5", "#FFC53D", "#F57582", "#FFA940", "#40A9FF");

    @Override
    public void registerListener(EventObject e) {
        PointLineChart pointLineChart = this.getControl(AP_POINT_LINE_CHART_SIGN);
        pointLineChart.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initPointLineChart();
    }

    /***
     * 初始化折线图
     */
    private void initPointLineChart() {
        PointLineChart pointLineChart = this.getControl(AP_POINT_LINE_CHART_SIGN);
        // Earlier series are cleared so the chart is rebuilt from scratch.
        pointLineChart.clearData();
        //设置X轴样式，并根据指定时间范围显示月份
        Axis xAxis = createXAxis(pointLineChart, "", AxisType.category);
        Date startDate = getStartDate();
        Date endDate = this.getEndDate();
        // These month strings become the axis categories and are compared below with record end
        // dates formatted as "yyyy-MM", so a record only counts when the two formats agree.
        List<String> yearMonths = DateUtils.getYearMonthsBetween(startDate, endDate);
        xAxis.setCategorys(yearMonths.toArray(new String[yearMonths.size()]));
        //设置Y轴样式
        createYAxis(pointLineChart, "", AxisType.value);
        // The level-ID list is built from the NON_RISK and CALCULATE_ERROR codes parsed as longs,
        // plus 0; Long.parseLong throws if either code is not numeric.
        DynamicObjectCollection dataCollection = RiskHandleListBusiness.queryRiskHandleListData(startDate, endDate, this.getOrgIds(), Arrays.asList(Long.parseLong(RiskResultLevelEnum.NON_RISK.getCode()), Long.parseLong(RiskResultLevelEnum.CALCULATE_ERROR.getCode()), 0L), "id,rlevel.id,rlevel.name,runtime,enddate");
        //按风险等级分组
        Map<String, List<DynamicObject>> dataMap = dataCollection.stream().collect(Collectors.groupingBy(k -> k.getString("rlevel.id")));
        int index = 0;
        Map<String, String> cacheValue = new HashMap<>(dataMap.size() * yearMonths.size());
        for (Map.Entry<String, List<DynamicObject>> dataEntry : dataMap.entrySet()) {
            List<DynamicObject> dataList = dataEntry.getValue();
            //风险等级名称
            String name = dataList.get(0).getString("rlevel.name");
            String color;
            if (RISK_LEVEL_COLOR_MAP.containsKey(dataEntry.getKey())) {
                color = RISK_LEVEL_COLOR_MAP.get(dataEntry.getKey());
            } else {
                // 如果当前风险等级为自定义等级，则会在指定的自定颜色中按顺序循环取值
                color = CUSTOM_RISK_LEVEL_COLOR.get(index % CUSTOM_RISK_LEVEL_COLOR.size());
                index++;
            }
            int[] values = new int[yearMonths.size()];
            for (int i = 0; i < yearMonths.size(); i++) {
                String yearMonth = yearMonths.get(i);
                // A record counts toward a month when its enddate falls in that month; records
                // whose enddate matches no category month are left out.
                List<String> ids = dataList.stream().filter(p -> DateUtils.format(p.getDate("enddate"), "yyyy-MM").equals(yearMonth)).map(p -> p.getString("id")).collect(Collectors.toList());
                /*
                将折线图节点id集合存到缓存中，避免点击折线图节点时再次查询数据库
                缓存key为 风险等级名称+yyyy-MM
                 */
                cacheValue.put(name + yearMonth, String.join(",", ids));
                values[i] = ids.size();
            }
            // The primitive counts are boxed because setData takes an Integer array.
            this.createLineSeries(pointLineChart, name, Arrays.stream(values).boxed().toArray(Integer[]::new), color);
        }
        this.getPageCache().put(CACHE_DATA_ID_KEY, SerializationUtils.toJsonString(cacheValue));
        pointLineChart.setLegendAlign(XAlign.right, YAlign.top);
        pointLineChart.setName(new LocaleString(ResManager.loadKDString("", "CockpitTaxanalysisPlugin_8", "taxc-tctsa-formplugin",
                new Object[0])));
        pointLineChart.setTitleAlign(XAlign.left, YAlign.top);
        pointLineChart.setLegendAlign(XAlign.center, YAlign.top);
        pointLineChart.refresh();
    }

    /**
     * The x axis hides tick marks, puts its name at the end, and draws its axis line in grey
     * through setLineColor.
     */
    private Axis createXAxis(PointLineChart pointLineChart, String name, AxisType type) {
        Axis axis = pointLineChart.createXAxis(name, type);
        axis.setPropValue("nameLocation", "end");
        axis.setPropValue("position", "bottom");
        Map<String, Object> axisTick = new HashMap(1);
        axisTick.put("show", false);
        axis.setPropValue("axisTick", axisTick);
        axis.setPropValue("nameGap", "5");
        Map nameTextStyleMap = new HashMap(1);
        nameTextStyleMap.put("padding", new int[]{0, 0, 0, 0});
        axis.setPropValue("nameTextStyle", nameTextStyleMap);
        this.setLineColor(axis, "#999999");
        return axis;
    }

    private void setLineColor(Axis axis, String color) {
        Map<String, Object> lineStyleMap = new HashMap(1);
        lineStyleMap.put("color", color);
        Map<String, Object> axisLineMap = new HashMap(1);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * The y axis uses dotted light-grey split lines and no ticks; tooltips are switched on for the
     * whole chart here.
     */
    private Axis createYAxis(PointLineChart pointLineChart, String name, AxisType type) {
        Axis axis = pointLineChart.createYAxis(name, type);
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        Map<String, Object> splitLine = Maps.newHashMap();
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        Map<String, Object> axisTick = new HashMap(1);
        axisTick.put("show", false);
        axis.setPropValue("axisTick", axisTick);
        Map map = new HashMap(1);
        map.put("padding", new int[]{0, 0, 0, -20});
        axis.setPropValue("nameTextStyle", map);
        this.setLineColor(axis, "#999999");
        pointLineChart.setShowTooltip(true);
        return axis;
    }

    private void createLineSeries(PointLineChart pointLineChart, String name, Integer[] values, String color) {
        LineSeries lineSeries = pointLineChart.createLineSeries(name);
        lineSeries.setItemColor(color);
        lineSeries.setData(values);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only clicks on the chart itself are handled; the event is then cast to ChartClickEvent
        // to read the clicked category (the month) and series (the level name).
        if (key.equals(AP_POINT_LINE_CHART_SIGN)) {
            String name = ((ChartClickEvent)evt).getName();
            String seriesName = ((ChartClickEvent)evt).getSeriesName();
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(seriesName)) {
                return;
            }
            // The JSON map written by initPointLineChart is read back, and series name plus
            // category rebuilds the same key used when it was stored.
            Map<String,String> cacheData = (Map<String,String>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_DATA_ID_KEY),Map.class);
            String id = cacheData.get(seriesName + name);
            if (StringUtils.isEmpty(id)) {
                return;
            }
            // The comma-joined IDs for the clicked point are parsed to Long values and passed to
            // the inherited openRiskHandleList.
            this.openRiskHandleList(Arrays.stream(id.split(",")).map(p -> Long.parseLong(p)).collect(Collectors.toList()));
        }
    }

}
