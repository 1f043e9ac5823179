/*
 * Fills a home-page card that shows how many risk records fall into each risk level for a chosen
 * handling status. It also draws a horizontal bar whose coloured segments show each level's share.
 * afterCreateNewData fills the status listbox, sets the three level icons and loads data for the
 * "all" status. initData queries records using the parent's date range and org IDs, writes
 * per-level counts to the model, caches the comma-joined record IDs per level in the page cache,
 * and redraws the bar. A listbox click reruns initData with the chosen status. A click on a level
 * panel reads that level's cached IDs and opens the risk handle list, so initData must have run
 * before such a click finds anything.
 */
package kd.taxc.tctrc.formplugin.apphome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.taxc.tctrc.business.riskhandlelist.RiskHandleListBusiness;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.util.LabelUtils;

public class TctrcRiskHandleStatusPlugin extends TctrcHomeCardParentPlugin implements ListboxClickListener {

    private static final String AP_LIST_BOX_SIGN = "listboxap";
    private static final String RISK_STATUS_ALL = "all";
    private static final String RISK_STATUS_WAIT_HANDLE = "waitHandle";
    private static final String RISK_STATUS_HAS_HANDLE = "hasHandle";
    private static final String RISK_STATUS_TRANSMIT = "transmit";
    private static final String IMG_HIGH_SIGN = "img_high";
    private static final String IMG_MIDDLE_SIGN = "img_middle";
    private static final String IMG_LOW_SIGN = "img_low";
    /**
     * Maps a listbox item id to the status code passed to the query; "all" has no entry, so that
     * lookup yields null.
     */
    private static final Map<String,String> listBoxItemIdStatusMap = new HashMap<>(3);
    /**
     * Background colour of each bar segment, keyed by risk level code.
     */
    private static final Map<String,String> riskLevelColorMap = new HashMap<>(3);
    /**
     * Maps the key of each clickable level panel to the page-cache key that holds that level's
     * record IDs; the panel keys are the ones registered in registerListener.
     */
    private static final Map<String,String> riskFlexClickKeyCacheRiskIdMap = new HashMap<>(3);
    //各等级风险数据ID界面缓存key
    private static final String CACHE_HIGH_RISK_ID_KEY = "highRiskDataId";
    private static final String CACHE_MIDDLE_RISK_ID_KEY = "middleRiskDataId";
    private static final String CACHE_LOW_RISK_ID_KEY = "lowRiskDataId";
    /**
     * Page-cache key for the comma-joined control keys of the labels currently in the bar, so the
     * next redraw can remove them.
     */
    private static final String CACHE_RISK_PERCENT_Panel_ID_KEY = "riskPercentFlexId";


    static {
        listBoxItemIdStatusMap.put(RISK_STATUS_WAIT_HANDLE, "0");
        listBoxItemIdStatusMap.put(RISK_STATUS_HAS_HANDLE, "1");
        listBoxItemIdStatusMap.put(RISK_STATUS_TRANSMIT, "2");
        riskLevelColorMap.put(RiskResultLevelEnum.HIGH_LEVEL_RISK.getCode(), "#F57582");
        riskLevelColorMap.put(RiskResultLevelEnum.CENTER_LEVEL_RISK.getCode(), "#FFA940");
        riskLevelColorMap.put(RiskResultLevelEnum.LOW_LEVEL_RISK.getCode(), "#5582F3");
        riskFlexClickKeyCacheRiskIdMap.put("highlevel", CACHE_HIGH_RISK_ID_KEY);
        riskFlexClickKeyCacheRiskIdMap.put("middlelevel", CACHE_MIDDLE_RISK_ID_KEY);
        riskFlexClickKeyCacheRiskIdMap.put("lowlevel", CACHE_LOW_RISK_ID_KEY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox listbox = this.getControl(AP_LIST_BOX_SIGN);
        //添加下拉框点击事件
        listbox.addListboxClickListener(this);
        //添加风险点击事件
        this.addClickListeners("highlevel", "middlelevel", "lowlevel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化下拉框信息
        this.initListBoxItems();
        // 初始化图片路径
        this.initImageUrl();
        // 默认加载所有风险数据
        this.initData(RISK_STATUS_ALL);
    }

    /***
     * 初始化下拉框信息
     */
    private void initListBoxItems() {
        // The item ids used here are "all" plus the keys of listBoxItemIdStatusMap, which is what
        // lets initData turn a clicked item into a status code.
        Listbox listbox = this.getControl(AP_LIST_BOX_SIGN);
        List<ListboxItem> items = new ArrayList<>();
        items.add(new ListboxItem(RISK_STATUS_ALL, ResManager.loadKDString("全部", "TctrcRiskHandleStatusPlugin_0", "taxc-tctrc-formplugin",
                new Object[0])));
        items.add(new ListboxItem(RISK_STATUS_WAIT_HANDLE, DealStatusEnum.TO_DO.getName()));
        items.add(new ListboxItem(RISK_STATUS_HAS_HANDLE, DealStatusEnum.DONE.getName()));
        items.add(new ListboxItem(RISK_STATUS_TRANSMIT, DealStatusEnum.CHANING.getName()));
        listbox.addItems(items);
    }

    /***
     * 初始化图标IMG路径
     */
    private void initImageUrl() {
        this.updateImageControlImageUrl(IMG_HIGH_SIGN, RiskResultLevelEnum.HIGH_LEVEL_RISK.getImageUrl());
        this.updateImageControlImageUrl(IMG_MIDDLE_SIGN, RiskResultLevelEnum.CENTER_LEVEL_RISK.getImageUrl());
        this.updateImageControlImageUrl(IMG_LOW_SIGN, RiskResultLevelEnum.LOW_LEVEL_RISK.getImageUrl());
    }

    /***
     * 领域控件根据标识动态修改图片路径
     * @param imageControlKey 图片控件标识
     * @param imageUrl 图片路径
     */
    private void updateImageControlImageUrl(String imageControlKey, String imageUrl) {
        // Passing "imageKey" through updateControlMetadata swaps the image shown by the named
        // control at runtime without changing its form metadata.
        Map<String, Object> imageUrlMap = new HashMap<>(1);
        imageUrlMap.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(imageControlKey, imageUrlMap);
    }

    /***
     * 从数据库加载数据
     * @param listBoxItemId 下拉框id
     */
    private void initData(String listBoxItemId) {
        // 查询数据
        DynamicObjectCollection dataCollection = RiskHandleListBusiness.queryRiskHandleListData(listBoxItemIdStatusMap.get(listBoxItemId), getStartDate(), getEndDate(), getOrgIds(), new ArrayList<>(0), "id,rlevel");
        //分类汇总:高风险ID集合、中风险ID集合、低风险ID集合
        List<String> highRiskDataIds = new ArrayList<>(16);
        List<String> middleRiskDataIds = new ArrayList<>(16);
        List<String> lowRiskDataIds = new ArrayList<>(16);
        // Records whose rlevel matches none of the three built-in level codes are neither counted
        // nor cached.
        for (DynamicObject data : dataCollection) {
            String riskLevel = data.getString("rlevel");
            if (RiskResultLevelEnum.HIGH_LEVEL_RISK.getCode().equals(riskLevel)) {
                highRiskDataIds.add(data.getString("id"));
            } else if (RiskResultLevelEnum.CENTER_LEVEL_RISK.getCode().equals(riskLevel)) {
                middleRiskDataIds.add(data.getString("id"));
            } else if (RiskResultLevelEnum.LOW_LEVEL_RISK.getCode().equals(riskLevel)) {
                lowRiskDataIds.add(data.getString("id"));
            }
        }
        this.getModel().setValue("highriskcount", highRiskDataIds.size());
        this.getModel().setValue("middleriskcount", middleRiskDataIds.size());
        this.getModel().setValue("lowriskcount", lowRiskDataIds.size());
        //将该次获取到的数据存入缓存中
        this.getPageCache().put(CACHE_HIGH_RISK_ID_KEY, String.join(",", highRiskDataIds));
        this.getPageCache().put(CACHE_MIDDLE_RISK_ID_KEY, String.join(",", middleRiskDataIds));
        this.getPageCache().put(CACHE_LOW_RISK_ID_KEY, String.join(",", lowRiskDataIds));
        //画风险占比百分比条
        this.dynamicDrawPercentageBar(highRiskDataIds.size(), middleRiskDataIds.size(), lowRiskDataIds.size());
    }

    /***
     * 画风险占比百分比条
     * @param highRiskDataCount 高风险数量
     * @param middleRiskDataCount 中风险数量
     * @param lowRiskDataCount 低风险数量
     */
    private void dynamicDrawPercentageBar(int highRiskDataCount, int middleRiskDataCount, int lowRiskDataCount) {
        // Each share is rounded HALF_UP to two decimals, and the last present level takes the
        // remainder so the segments add up to 100%: counts 1/1/1 give 0.33, 0.33 and 1-0.33-0.33 =
        // 0.34. With no records every share stays zero and no segment is drawn.
        int total = highRiskDataCount + middleRiskDataCount + lowRiskDataCount;
        BigDecimal highRiskPercent, middleRiskPercent;
        if (total == 0) {
            highRiskPercent = BigDecimal.ZERO;
            middleRiskPercent = BigDecimal.ZERO;
        } else {
            highRiskPercent = new BigDecimal(highRiskDataCount).divide(new BigDecimal(total), 2, RoundingMode.HALF_UP);
            middleRiskPercent = new BigDecimal(middleRiskDataCount).divide(new BigDecimal(total), 2, RoundingMode.HALF_UP);
        }
        // Without low-level records, the middle level absorbs the rounding instead: counts 1 high
        // and 7 middle round to 0.13 and 0.88, which sum to 1.01, so middle becomes 1-0.13 = 0.87.
        if (lowRiskDataCount == 0 && middleRiskDataCount > 0) {
            middleRiskPercent = BigDecimal.ONE.subtract(highRiskPercent);
        }
        BigDecimal lowRiskPercent = BigDecimal.ZERO;
        if (lowRiskDataCount > 0) {
            lowRiskPercent = BigDecimal.ONE.subtract(highRiskPercent).subtract(middleRiskPercent);
        }

        Container container = (Container)this.getView().getControl("riskrate");
        //画风险占比百分比条之前,现将之前添加的控件删除
        String riskPanelId = this.getPageCache().get(CACHE_RISK_PERCENT_Panel_ID_KEY);
        if (StringUtils.isNotEmpty(riskPanelId)) {
            container.deleteControls(riskPanelId.split(","));
        }
        List<Map<String, Object>> items = new ArrayList<>(3);
        List<String> riskFlexIds = new ArrayList<>(3);
        //若高风险占比大于0则绘制对应风险占比百分比条
        if (highRiskPercent.compareTo(BigDecimal.ZERO) > 0) {
            LabelAp labelAp = this.drawRiskPercentageBar(highRiskPercent, RiskResultLevelEnum.HIGH_LEVEL_RISK, riskFlexIds);
            items.add(labelAp.createControl());
        }
        //若中风险占比大于0则绘制对应风险占比百分比
        if (middleRiskPercent.compareTo(BigDecimal.ZERO) > 0) {
            LabelAp labelAp = this.drawRiskPercentageBar(middleRiskPercent, RiskResultLevelEnum.CENTER_LEVEL_RISK, riskFlexIds);
            items.add(labelAp.createControl());
        }
        //若低风险占比大于0则绘制对应风险占比百分比
        if (lowRiskPercent.compareTo(BigDecimal.ZERO) > 0) {
            LabelAp labelAp = this.drawRiskPercentageBar(lowRiskPercent, RiskResultLevelEnum.LOW_LEVEL_RISK, riskFlexIds);
            items.add(labelAp.createControl());
        }
        //将画风险占比百分比条的标签缓存,方便后续刷新、
        this.getPageCache().put(CACHE_RISK_PERCENT_Panel_ID_KEY, String.join(",", riskFlexIds));
        container.addControls(items);
    }

    /***
     * 画风险占比百分比条
     * @param riskPercent 占比
     * @param riskResultLevel 风险等级枚举
     * @return LabelAp
     */
    private LabelAp drawRiskPercentageBar(BigDecimal riskPercent, RiskResultLevelEnum riskResultLevel, List<String> riskLabelIds) {
        // Every share has two decimals, so multiplying by 100 gives a whole number and setScale(0)
        // needs no rounding: 0.33 gives "33%", used both as the label text and as its width.
        String widthPercent = riskPercent.multiply(new BigDecimal(100)).setScale(0) + "%";
        // A random UUID gives each segment a unique control key; it is appended to the caller's
        // list so the key can be cached and deleted later.
        String labelId = UUID.randomUUID().toString();
        riskLabelIds.add(labelId);
        LabelAp labelAp = LabelUtils.createLabelAp(labelId, widthPercent, 12, "#FFFFFF", riskLevelColorMap.get(riskResultLevel.getCode()), "600");
        labelAp.setWidth(new LocaleString(widthPercent));
        labelAp.setHeight(new LocaleString("20px"));
        labelAp.setTextAlign("center");
        labelAp.setLineHeight("20px");
        Style style = new Style();
        LabelUtils.setMargin(style,"-3%","","","");
        labelAp.setStyle(style);
        return labelAp;
    }


    @Override
    public void listboxClick(ListboxEvent event) {
        // The item id is one of the ids added in initListBoxItems, which initData maps to a status
        // code.
        String itemId = event.getItemId();
        //根据下拉框id加载不同的风险数据
        this.initData(itemId);
    }

    @Override
    public void click(EventObject evt) {
        // Only the level panels registered as Containers are handled; the panel key selects which
        // cached ID string to read.
        if (evt.getSource() instanceof Container) {
            Container source = (Container) evt.getSource();
            String cacheKey = riskFlexClickKeyCacheRiskIdMap.get(source.getKey());
            String value = this.getPageCache().get(cacheKey);
            if (StringUtils.isEmpty(value)) {
                return;
            }
            // The cached comma-joined IDs are parsed back to Long values for the inherited
            // openRiskHandleList.
            List<Long> ids = Arrays.stream(value.split(","))
                    .map(p -> Long.parseLong(p))
                    .collect(Collectors.toList());
            //打开风险列表
            this.openRiskHandleList(ids);
        }
    }
}
