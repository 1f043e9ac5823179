/*
 * Builds a home-page card that shows risk detection results per tax type, as a ring pie chart and
 * as a grid of counts whose cells link to lists of the underlying records. afterCreateNewData runs
 * a single query for results in the filtered period and organisations, groups the rows by tax type
 * id, and hands that one map to both initPieChart and initEntryEntityData. Both of those methods
 * call getShowTopTaxTypeIds. The first call chooses the tax types and colours and stores them in
 * the page cache, so the second call reuses the same selection. initEntryEntityData also caches,
 * as JSON, the record ids behind each grid cell, and hyperLinkClick reads them back to open the
 * matching list.
 */
package kd.taxc.tctrc.formplugin.apphome;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Series;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.business.riskhandlelist.RiskHandleListBusiness;
import kd.taxc.tctrc.business.riskrunlist.RiskRunListBusiness;
import kd.taxc.tctrc.business.riskspreadtaxtypeconfig.RiskSpreadTaxTypeConfigBusiness;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;

/**
 * 各税种风险分布插件
 */
public class TctrcTaxTypeRiskSpreadPlugin extends TctrcHomeCardParentPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(TctrcTaxTypeRiskSpreadPlugin.class);

    private static final String AP_PIE_CHART_SIGN = "piechartap";
    private static final String ENTRY_ENTITY_SIGN = "entryentity";
    /**
     * Page cache key for the comma-joined ids of the tax types shown on their own, in pie order.
     */
    private static final String CACHE_SHOW_TAX_TYPE_KEY = "showTaxTypeId";
    /**
     * Page cache key for the comma-joined colours, stored position by position alongside the tax
     * type ids.
     */
    private static final String CACHE_SHOW_TAX_TYPE_COLOR_KEY = "showTaxTypeColor";
    /**
     * Page cache key for the JSON map from "<tax type name>_<grid field>" to comma-joined record
     * ids.
     */
    private static final String CACHE_ENTRY_ENTITY_DATA_KEY = "entryEntityData";
    /**
     * Fallback palette used when no tax type has an enabled colour config; its last entry always
     * colours the "other tax types" slice.
     */
    private static final List<String> PIE_CHART_LEGEND_COLORS = Arrays.asList(
            "#1890FF", "#6682F5", "#45DAD1", "#73D13D", "#F57582", "#FAC53E");

    /**
     * Adds thousands separators to counts, so 12345 is shown as "12,345".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,###");

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on the count cells of this grid are handled by hyperLinkClick.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_SIGN);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取过滤参数
        Date startDate = this.getStartDate();
        Date endDate = this.getEndDate();
        List<Long> orgIds = this.getOrgIds();

        // 查询符合条件的风险检测结果
        DynamicObjectCollection dataCollection = RiskHandleListBusiness.queryRiskHandleListData("",
                startDate, endDate, orgIds,
                Arrays.asList(Long.parseLong(RiskResultLevelEnum.NON_RISK.getCode()),
                        Long.parseLong(RiskResultLevelEnum.CALCULATE_ERROR.getCode())),
                "id,risk.taxtypemul.fbasedataid.id as taxtypeid,risk.taxtypemul.fbasedataid.name as taxtypename,rlevel.id,rlevel.name");
        // Rows with a zero tax type id are dropped. A result linked to several tax types comes
        // back as one row per tax type, so the same result id can sit in more than one group.
        Map<String, List<DynamicObject>> dataMap = dataCollection.stream()
                .filter(p -> p.getLong("taxtypeid") != 0L)
                .collect(Collectors.groupingBy(p -> p.getString("taxtypeid")));

        // 填充饼形图的数据
        this.initPieChart(dataMap);

        // 初始化entryentity数据
        initEntryEntityData(dataMap, orgIds);
    }

    /**
     * 设置饼形图
     */
    private void initPieChart(Map<String, List<DynamicObject>> dataMap) {
        PieChart pieChart = (PieChart) this.getControl(AP_PIE_CHART_SIGN);
        pieChart.clearData();

        // The series is created with an empty default name.
        PieSeries series = pieChart.createSeries(ResManager.loadKDString("", "CockpitTaxStatisticsPiePlugin_0", "taxc-tctsa-formplugin", new Object[0]));
        series.setRadius("76%", "88%");
        List<String> colors = new ArrayList<>(16);

        // Besides returning the ids, this fills colors in the same order, so colors.get(i) belongs
        // to the i-th id.
        List<String> showTopTaxTypeIds = this.getShowTopTaxTypeIds(dataMap, colors);
        for (int i = 0; i < showTopTaxTypeIds.size(); i++) {
            List<DynamicObject> riskRunResults = dataMap.get(showTopTaxTypeIds.get(i));
            // If fewer colours than ids were collected, the remaining slices get the chart's
            // default colour. In the palette fallback there are 6 colours for at most 5 ids, so
            // every slice is coloured.
            if (colors.size() > i) {
                series.addData(new ItemValue(riskRunResults.get(0).getString("taxtypename"),
                        riskRunResults.size(), colors.get(i)));
            } else {
                series.addData(new ItemValue(riskRunResults.get(0).getString("taxtypename"),
                        riskRunResults.size()));
            }
        }
        // Collects the distinct result ids of all tax types not shown on their own. A result that
        // appears under two such tax types is counted once in the "other" slice.
        Set<String> ids = dataMap.entrySet().stream()
                .filter(p -> !showTopTaxTypeIds.contains(p.getKey()))
                .flatMap(p -> p.getValue().stream().map(t -> t.getString("id")))
                .collect(Collectors.toSet());
        int otherTaxTypeCount = ids.size();
        // The "other" slice is added only when at least one result falls outside the shown tax
        // types.
        if (otherTaxTypeCount > 0) {
            series.addData(new ItemValue(ResManager.loadKDString("其他税种", "TctrcTaxTypeRiskSpreadPlugin_0", "taxc-tctrc-formplugin", new Object[0]),
                    otherTaxTypeCount, PIE_CHART_LEGEND_COLORS.get(PIE_CHART_LEGEND_COLORS.size() - 1)));
        }

        // 环形图中间显示的文本
        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        // The centre total is the sum of all group sizes, including groups for tax types that were
        // not shown on their own.
        String format = DECIMAL_FORMAT.format(dataMap.values().stream().mapToInt(List::size).sum());

        String riskTotal = ResManager.loadKDString("风险总数", "TctrcTaxTypeRiskSpreadPlugin_1", "taxc-tctrc-formplugin", new Object[0]);
        // The {a|...} and {b|...} markers refer to the "a" and "b" keys of richMap below. For
        // example, a total of 1234 renders "1,234" in large bold text over the smaller "risk
        // total" caption.
        String name = String.format("{a|%1$s}\n{b|%2$s}", format, riskTotal);
        pieChart.setName(new LocaleString(name));
        Map<String, Object> aMap = new HashMap<>(3);
        aMap.put("fontSize", 30);
        aMap.put("lineHeight", 40);
        aMap.put("fontWeight", "700");
        Map<String, Object> bMap = new HashMap<>(2);
        bMap.put("fontSize", 12);
        bMap.put("fontWeight", "200");
        Map<String, Object> richMap = new HashMap<>(2);
        richMap.put("a", aMap);
        richMap.put("b", bMap);
        Map<String, Object> textStyleMap = new HashMap<>(1);
        textStyleMap.put("rich", richMap);
        pieChart.setTitlePropValue("textStyle", textStyleMap);

        // 设置饼图一些线、label的样式

        // 清空label样式
        Map<String, Object> itemNormalStyle = series.getItemNormalStyle();
        Map<String, Object> labelLineMap = new HashMap<>(1);
        labelLineMap.put("show", false);
        itemNormalStyle.put("labelLine", labelLineMap);
        Map<String, Object> labelMap = new HashMap<>(1);
        labelMap.put("show", false);
        itemNormalStyle.put("label", labelMap);

        // getValues reads the series' option map through reflection, and setEmphasisLabel writes
        // the emphasis style into that returned map.
        Map<String, Object> values = this.getValues(series);
        this.setEmphasisLabel(values);

        pieChart.setShowTooltip(true);
        pieChart.addTooltip("trigger", "item");
        pieChart.addTooltip("formatter", ResManager.loadKDString("{b}    {d}% <br/> 数量: {c}", "TctrcTaxTypeRiskSpreadPlugin_3", "taxc-tctsa-formplugin", new Object[0]));

        pieChart.setLegendPropValue("selectedMode", false);

        pieChart.setLegendPropValue("type", "plain");
        pieChart.setLegendPropValue("left", "70%");
        pieChart.setLegendPropValue("top", "center");
        pieChart.setLegendPropValue("align", "left");
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.setLegendPropValue("itemWidth", 10);

        // 刷新饼图
        pieChart.refresh();
    }

    private Map<String, Object> getValues(PieSeries series) {
        try {
            // 使用反射 来 简单点 显示高亮
            Class<?> clazz = Series.class;
            // getDeclaredMethod only finds methods declared on the exact class, so the lookup is
            // made on Series rather than on PieSeries.
            Method getValues = clazz.getDeclaredMethod("getValues");
            AccessibleObject.setAccessible(new AccessibleObject[]{getValues}, true);
            Object invoke = getValues.invoke(series, (Object[]) null);
            // A null result becomes an empty map, which setEmphasisLabel skips because it is
            // empty.
            return null == invoke ? new HashMap<>(16) : (Map<String, Object>) invoke;
        } catch (Exception e) {
            // On any reflection failure the user is notified and null is returned. The chart is
            // still refreshed, only without the hover label.
            this.getView().showErrorNotification(ResManager.loadKDString("各税种风险分布环比图有误。", "TctrcTaxTypeRiskSpreadPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
            logger.error("=========发生异常：{}", e.getMessage(), e);
        }
        return null;
    }

    private void setEmphasisLabel(Map<String, Object> values) {
        // Does nothing for null or empty values, which covers both failure paths of getValues.
        if (null != values && values.size() > 0) {
            Map<String, Object> textStyleMap = new HashMap<>(2);
            textStyleMap.put("fontSize", "24");
            textStyleMap.put("fontWeight", "bold");
            Map<String, Object> labelMap = new HashMap<>(2);
            labelMap.put("show", Boolean.TRUE);
            labelMap.put("textStyle", textStyleMap);
            Map<String, Object> emphasisMap = new HashMap<>(1);
            emphasisMap.put("label", labelMap);
            Map<String, Object> labelLineMap = new HashMap<>(1);
            labelLineMap.put("show", Boolean.FALSE);
            emphasisMap.put("labelLine", labelLineMap);
            Map<String, Object> itemStyle = (Map<String, Object>) values.get("itemStyle");
            // Emphasis is added only when there is no itemStyle yet; an existing itemStyle is left
            // as it is.
            if (itemStyle == null) {
                itemStyle = new HashMap<>(1);
                itemStyle.put("emphasis", emphasisMap);
                values.put("itemStyle", itemStyle);
            }
        }
    }

    /**
     * @param riskRunResultMap 当前风险检测结果
     * @param colors           颜色配置初始化集合
     * @return 展示的税种ID集合
     */
    private List<String> getShowTopTaxTypeIds(Map<String, List<DynamicObject>> riskRunResultMap, List<String> colors) {
        // Cache hit: the ids and colours chosen by an earlier call are returned unchanged,
        // whatever riskRunResultMap now holds. The colour key is expected to have been written
        // together with the id key.
        String taxTypeId = this.getPageCache().get(CACHE_SHOW_TAX_TYPE_KEY);
        if (StringUtils.isNotEmpty(taxTypeId)) {
            List<String> taxTypeIds = Arrays.stream(taxTypeId.split(",")).collect(Collectors.toList());
            colors.addAll(Arrays.stream(this.getPageCache()
                    .get(CACHE_SHOW_TAX_TYPE_COLOR_KEY).split(",")).collect(Collectors.toList()));
            return taxTypeIds;
        }
        // Cache miss: the selection is computed fresh from the query result and the enabled
        // configs.
        List<String> taxTypeIds = new ArrayList<>(16);
        DynamicObjectCollection taxTypeConfigs = RiskSpreadTaxTypeConfigBusiness.queryAllEnableData("taxtype,color");
        // Tax types are sorted by descending number of results, so both the pie slices and the
        // grid rows appear in that order.
        List<Map.Entry<String, List<DynamicObject>>> dataEntryList = riskRunResultMap.entrySet().stream()
                .sorted((p1, p2) -> Integer.compare(p2.getValue().size(), p1.getValue().size())).collect(Collectors.toList());
        for (Map.Entry<String, List<DynamicObject>> dataEntry : dataEntryList) {
            // Only tax types that have an enabled config are kept, each with its configured
            // colour. Unconfigured types fall into "other".
            taxTypeConfigs.stream().filter(p -> p.getString("taxtype").equals(dataEntry.getKey())).findFirst().ifPresent(p -> {
                taxTypeIds.add(p.getString("taxtype"));
                colors.add(p.getString("color"));
            });
        }
        // When no result's tax type is configured, the five largest groups are shown with the
        // default palette. For example, groups of 9, 7, 4, 3, 2 and 1 results show the first five
        // and put the 1 in "other".
        if (CollectionUtils.isEmpty(taxTypeIds)) {
            colors.addAll(PIE_CHART_LEGEND_COLORS);
            for (int i = 0; i < dataEntryList.size() && i < 5; i++) {
                taxTypeIds.add(dataEntryList.get(i).getKey());
            }
        }
        // An empty selection is stored as an empty string, which fails the isNotEmpty check above,
        // so the next call recomputes.
        this.getPageCache().put(CACHE_SHOW_TAX_TYPE_KEY, String.join(",", taxTypeIds));
        this.getPageCache().put(CACHE_SHOW_TAX_TYPE_COLOR_KEY, String.join(",", colors));
        return taxTypeIds;
    }

    /**
     * 初始化entryentity数据
     */
    private void initEntryEntityData(Map<String, List<DynamicObject>> riskResultDataMap, List<Long> orgIds) {
        // Loads the enabled risk run list entries, called indexes here, for the same organisations
        // and for every tax type that has results; keys are parsed back from strings to longs.
        DynamicObjectCollection riskRunListDataCollection = RiskRunListBusiness.queryEnableRiskDataByOrgIdTaxType(orgIds,
                riskResultDataMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList()),
                "id,risk.taxtypemul.fbasedataid.id as taxtypeid,risk.taxtypemul.fbasedataid.name as taxtypename");
        Map<String, List<DynamicObject>> riskRunListDataMap = riskRunListDataCollection.stream().collect(Collectors.groupingBy(p -> p.getString("taxtypeid")));
        // Existing rows are cleared so that repeated loads do not append duplicates.
        this.getModel().deleteEntryData(ENTRY_ENTITY_SIGN);

        // Normally served from the cache filled by initPieChart; the throwaway list receives the
        // cached colours, which are not needed here.
        List<String> showTopTaxTypeIds = this.getShowTopTaxTypeIds(riskResultDataMap, new ArrayList<>(0));

        Map<String, String> cacheData = new HashMap<>(16);
        // 展示的税种插入到entryentity
        for (String showTopTaxTypeId : showTopTaxTypeIds) {
            List<DynamicObject> indexes = riskRunListDataMap.get(showTopTaxTypeId);
            // A shown tax type with no enabled run list entry gets no grid row, although it still
            // has a pie slice.
            if (CollectionUtils.isEmpty(indexes) || indexes.get(0) == null) {
                continue;
            }
            String taxTypeName = indexes.get(0).getString("taxtypename");
            List<DynamicObject> hitRiskResults = riskResultDataMap.get(showTopTaxTypeId);
            // 创建一行数据，并且保存相应税种的id数据
            this.createEntryRow(indexes, hitRiskResults, taxTypeName, cacheData);
        }

        // 其他税种的汇总数据
        List<DynamicObject> riskResults = riskResultDataMap.entrySet().stream()
                .filter(p -> !showTopTaxTypeIds.contains(p.getKey()))
                .flatMap(p -> p.getValue().stream()).collect(Collectors.groupingBy(p -> p.getLong("id"))).entrySet().stream()
                .map(p -> p.getValue().get(0)).collect(Collectors.toList());
        // The run list entries for the other tax types are de-duplicated by id in the same way and
        // are gathered only when the "other" row has results.
        if (riskResults.size() > 0) {
            List<DynamicObject> riskRunLists = riskRunListDataMap.entrySet().stream()
                    .filter(p -> !showTopTaxTypeIds.contains(p.getKey()))
                    .flatMap(p -> p.getValue().stream()).collect(Collectors.groupingBy(p -> p.getLong("id"))).entrySet().stream()
                    .map(p -> p.getValue().get(0)).collect(Collectors.toList());
            this.createEntryRow(riskRunLists, riskResults,
                    ResManager.loadKDString("其他税种", "TctrcTaxTypeRiskSpreadPlugin_0", "taxc-tctrc-formplugin", new Object[0]),
                    cacheData);
        }

        // Stored so that hyperLinkClick can recover the ids behind each cell after the request
        // that built the grid.
        this.getPageCache().put(CACHE_ENTRY_ENTITY_DATA_KEY, SerializationUtils.toJsonString(cacheData));
    }

    /**
     * 创建一行数据，并且保存相应税种的id数据
     */
    private void createEntryRow(List<DynamicObject> indexes, List<DynamicObject> hitRiskResults, String taxTypeName, Map<String, String> cacheData) {
        // Appends one grid row. For each count field it writes the formatted count and caches the
        // ids under "<taxTypeName>_<field>", matching what hyperLinkClick builds from the row's
        // name and the clicked field.
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_SIGN);
        this.getModel().setValue("taxtype", taxTypeName, rowIndex);

        this.getModel().setValue("indexcount", DECIMAL_FORMAT.format(indexes.size()), rowIndex);
        cacheData.put(taxTypeName + "_indexcount", String.join(",", indexes.stream().map(p -> p.getString("id")).collect(Collectors.toList())));

        this.getModel().setValue("hitcount", DECIMAL_FORMAT.format(hitRiskResults.size()), rowIndex);
        cacheData.put(taxTypeName + "_hitcount", String.join(",", hitRiskResults.stream().map(p -> p.getString("id")).collect(Collectors.toList())));

        // Levels are matched by comparing the enum code string to rlevel.id; results at any other
        // level are counted in hitcount but in none of the three level counts.
        List<String> highRiskResultIds = hitRiskResults.stream()
                .filter(p -> RiskResultLevelEnum.HIGH_LEVEL_RISK.getCode().equals(p.getString("rlevel.id")))
                .map(p -> p.getString("id")).collect(Collectors.toList());
        this.getModel().setValue("highriskcount", DECIMAL_FORMAT.format(highRiskResultIds.size()), rowIndex);
        cacheData.put(taxTypeName + "_highriskcount", String.join(",", highRiskResultIds));


        List<String> mediumRiskResultIds = hitRiskResults.stream()
                .filter(p -> RiskResultLevelEnum.CENTER_LEVEL_RISK.getCode().equals(p.getString("rlevel.id")))
                .map(p -> p.getString("id")).collect(Collectors.toList());
        this.getModel().setValue("mediumriskcount", DECIMAL_FORMAT.format(mediumRiskResultIds.size()), rowIndex);
        cacheData.put(taxTypeName + "_mediumriskcount", String.join(",", mediumRiskResultIds));

        List<String> lowRiskResultIds = hitRiskResults.stream()
                .filter(p -> RiskResultLevelEnum.LOW_LEVEL_RISK.getCode().equals(p.getString("rlevel.id")))
                .map(p -> p.getString("id")).collect(Collectors.toList());
        this.getModel().setValue("lowriskcount", DECIMAL_FORMAT.format(lowRiskResultIds.size()), rowIndex);
        cacheData.put(taxTypeName + "_lowriskcount", String.join(",", lowRiskResultIds));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The row is looked up by its displayed tax type name, which is also the prefix of the
        // cache keys written in createEntryRow.
        String taxTypeName = String.valueOf(this.getModel().getValue("taxtype", rowIndex));
        String fieldName = evt.getFieldName();
        String formName;
        // The index count opens the risk run list; every other count field opens the risk run
        // results.
        if ("indexcount".equals(fieldName)) {
            formName = "tctrc_risk_run_list";
        } else {
            formName = "tctrc_risk_run_result";
        }
        Map<String, String> cacheData = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_ENTRY_ENTITY_DATA_KEY), Map.class);
        String idStr = cacheData.get(taxTypeName + "_" + fieldName);
        // Cells with a zero count are cached as an empty string, so clicking them opens nothing.
        if (StringUtils.isEmpty(idStr)) {
            return;
        }
        // Turns the cached comma-joined string back into ids; for example "101,102" becomes [101,
        // 102] for openList.
        List<Long> ids = Arrays.stream(idStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        this.openList(ids, formName);
    }
}
