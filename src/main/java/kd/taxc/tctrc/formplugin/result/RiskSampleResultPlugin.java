/*
 * Shows the sampling audit result of one risk result as a row of record cards and a sub-form that
 * lists the sampled rows of the selected card. loadCustomControlMetas builds one card per result
 * record of the resultid parameter, with an 'and' label between cards, and places them in the
 * sampleitemriskstandard panel. initOtherBizContent stores each record's entry rows and field ids
 * in the page cache as JSON and selects the first record. When onGetControl receives a card key,
 * it swaps the blue and grey borders, stores the new selection and reopens tctrc_sampling_list in
 * the sampleresultshow panel with that record's cached rows.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.tctrc.business.resultrecords.ResultRecordsBusiness;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 抽稿风险说明审核结果
 **/
public class RiskSampleResultPlugin extends AbstractRiskResultDetailPlugin {

    /**
     * 弹性布局标签key，抽稿判定为风险
     */
    private static final String FLEX_SAMPLE_ITEM_RISK_STANDARD = "sampleitemriskstandard";

    /**
     * 弹性布局标签，显示抽稿信息
     */
    private static final String FLEX_SAMPLE_RESULT_SHOW_KEY = "sampleresultshow";

    /**
     * 缓存当前选中记录id
     */
    private static final String CACHE_CURRENT_SELECT_RECORD_ID = "currentSelectRecordId";

    /**
     * 缓存当前id关联字段
     */
    private static final String CACHE_RECORD_RELATED = "recordRelated";

    /**
     * 动态创建的flexpanelap控件key
     */
    private static final String DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX = "flexpanelapentityrowrecord_";

    /**
     * The query loads the entry rows and fieldid needed for the cache, not the display fields used
     * by the cards.
     */
    @Override
    public void initOtherBizContent(DynamicObject riskResultObject) {
        long riskResultId = riskResultObject.getLong("id");
        //查询结果明细记录行数据
        DynamicObject[] resultRecords = ResultRecordsBusiness.getResultRecordsByRiskResultId(riskResultId, "id,entryentity,entryentity.index,entryentity.key,entryentity.value,fieldid");

        //页面缓存放一顿数据，都放一块方便使用
        initPageCache(resultRecords);

        // 默认选中第一条记录并展示抽稿结果明细
        if (resultRecords != null && resultRecords.length > 0) {
            // The selected id must be cached before any card switch, because onGetControl compares
            // new keys with it and turns the old card's border grey using it; the first card is
            // also the one built with the blue border.
            getPageCache().put(CACHE_CURRENT_SELECT_RECORD_ID, resultRecords[0].getString("id"));
            showSampleResult(resultRecords[0].getString("id"));
        }
    }

    /**
     * 初始化页面缓存
     *
     * @param resultRecords
     */
    private void initPageCache(DynamicObject[] resultRecords) {
        // Entry rows that share an index belong to one sampled row and are merged into one map.
        // The map's id entry is the index, and each entry row adds one key/value pair. For
        // example, entries (index 1, amount, 5) and (index 1, name, A) of record 7 give the single
        // map {id=1, amount=5, name=A}.
        IPageCache pageCache = getPageCache();
        Map<String, Map<String, String>> temp = new HashMap<>(16);
        Map<String, String> cacheData = new HashMap<>(16);
        for (DynamicObject record : resultRecords) {
            List<Map<String, String>> list = new ArrayList<>(16);
            String recordId = record.getString("id");

            DynamicObjectCollection recordEntryEntities = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject recordEntryEntity : recordEntryEntities) {
                String index = recordEntryEntity.getString("index");
                // The record id is part of the grouping key, so equal indexes from different
                // records are never merged.
                String key = recordId + '-' + index;
                Map<String, String> map = temp.get(key);
                if (map == null) {
                    map = new HashMap<>(16);
                    temp.put(key, map);
                    map.put("id", index);
                    list.add(map);
                }
                map.put(recordEntryEntity.getString("key"), recordEntryEntity.getString("value"));
            }
            // Each record leaves two cache entries: the record id maps to its JSON list of row
            // maps, and recordId-fieldid maps to its fieldid string.
            cacheData.put(recordId, SerializationUtils.toJsonString(list));
            cacheData.put(record.getString("id") + "-fieldid", record.getString("fieldid"));
        }
        // The whole map is stored as one JSON string under recordRelated and is parsed again on
        // every showSampleResult.
        pageCache.put(CACHE_RECORD_RELATED, SerializationUtils.toJsonString(cacheData));
    }

    /**
     * 展示抽稿依据具体页面内容
     *
     * @param recordId
     */
    private void showSampleResult(String recordId) {
        HashMap<String, Object> customParams = new HashMap<>(3);
        // The record's row list is passed on as a JSON string in the data parameter, and its field
        // id keeps the key recordId-fieldid, which is the key the sampling list reads.
        Map<String, String> cacheData = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(CACHE_RECORD_RELATED), Map.class);
        customParams.put("recordId", recordId);
        customParams.put("data", cacheData.get(recordId));
        customParams.put(recordId + "-fieldid", cacheData.get(recordId + "-fieldid"));
        // Each call reopens the sampling list in the sampleresultshow panel, so switching cards
        // replaces the rows shown.
        PageShowCommon.showForm(FLEX_SAMPLE_RESULT_SHOW_KEY, "tctrc_sampling_list", getView(), customParams);
    }

    @Override
    protected Map<String, Object> getOpenHandlePageParam() {
        // The handle page is opened without extra parameters from this plugin.
        return new HashMap<>(0);
    }

    @Override
    protected Map<String, Object> getOpenTransmitPageParam() {
        return null;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 自定义控件加载
        FormShowParameter formParameter = (FormShowParameter) e.getSource();
        Map<String, Object> map = formParameter.getCustomParams();
        Object result = map.get("resultid");
        if (result == null) {
            return;
        }
        // resultid is turned into a string and parsed, so any numeric type or numeric string is
        // accepted; a non-numeric value throws NumberFormatException.
        long resultId = Long.parseLong(String.valueOf(result));
        FlexPanelAp headPanelAp = dynamicCreateSampleItemFlexPanelAp(resultId);

        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", FLEX_SAMPLE_ITEM_RISK_STANDARD);
        // Only the items of the generated panel are sent, under the id of the existing
        // sampleitemriskstandard panel, so the cards fill that panel instead of adding a new
        // container.
        mapHead.put("items", headPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * 动态构建抽稿信息风险标准flexpanelap
     *
     * @param riskResultId
     * @return
     */
    private FlexPanelAp dynamicCreateSampleItemFlexPanelAp(Long riskResultId) {
        // Each result record becomes an 89px outer row panel. From the second record on, the row
        // starts with an 'and' label, followed by an 80px clickable card with an 8px radius. The
        // first card gets the blue border, plus a 24px left margin when there are several records;
        // every other card gets the grey border.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("sampleItemFlexPanel");

        // 根据riskResultId获取明细记录行
        DynamicObject[] resultRecords = ResultRecordsBusiness.getResultRecordsByRiskResultId(riskResultId, "id,text,exist,title,fieldid");

        int rowIndex = 0;
        for (DynamicObject resultRecord : resultRecords) {
            // 第一行及后面
            FlexPanelAp rowFlexPanelAp = new FlexPanelAp();
            rowFlexPanelAp.setKey("FlexPanelApEntityRow_" + resultRecord.getString("id"));
            rowFlexPanelAp.setHeight(new LocaleString("89px"));
            // The label goes before cards two to n, so the cards read as conditions joined by
            // 'and'.
            if (rowIndex > 0) {
                LabelAp andLabelAp = LabelUtils.createLabelAp(UUID.randomUUID(), ResManager.loadKDString("且", "RiskSampleResultPlugin_2", "taxc-tctrc-formplugin"), 16, "#212121", "", "");
                Margin margin = new Margin();
                margin.setRight("8px");
                Style style = new Style();
                style.setMargin(margin);
                andLabelAp.setStyle(style);
                rowFlexPanelAp.getItems().add(andLabelAp);
            }
            FlexPanelAp rowRecordFlexPanelAp = new FlexPanelAp();
            // The card key ends in the record id; onGetControl recovers the id from this key, and
            // changeBorderStyle rebuilds it from the cached id.
            rowRecordFlexPanelAp.setKey(DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX + resultRecord.getString("id"));
            rowRecordFlexPanelAp.setHeight(new LocaleString("80px"));
            rowRecordFlexPanelAp.setClickable(true);
            Style borderStyle = new Style();
            if (rowIndex == 0) {
                LabelUtils.setBorder(borderStyle, "1px solid #5582f3");
            } else {
                LabelUtils.setBorder(borderStyle, "1px solid #d7d7e5");
            }
            // The left margin lines the first card up with the later cards, which are pushed right
            // by their 'and' label.
            if (rowIndex == 0 && resultRecords.length > 1) {
                Margin margin = new Margin();
                margin.setLeft("24px");
                borderStyle.setMargin(margin);
            }
            rowRecordFlexPanelAp.setStyle(borderStyle);
            rowRecordFlexPanelAp.setRadius("8px");

            // An exist value equal to the YES code (case ignored), or an empty value, gives the
            // 'risk when present' title; any other value gives the 'risk when absent' title.
            String title = BooleanEnum.YES.getCode().equalsIgnoreCase(resultRecord.getString("exist")) || StringUtil.isEmpty(resultRecord.getString("exist")) ?
                    ResManager.loadKDString("存在以下情况时判定为风险：", "RiskSampleResultPlugin_0", "taxc-tctrc-formplugin") :
                    ResManager.loadKDString("不存在以下情况时判定为风险：", "RiskSampleResultPlugin_1", "taxc-tctrc-formplugin");

            // 加入标题（存在以下情况时判定为风险：）
            LabelAp titleLabelAp = createTitleLabelAp("title_" + resultRecord.getString("fieldid"), title);
            rowRecordFlexPanelAp.getItems().add(titleLabelAp);

            // The detail block shows the record's title and text fields under the heading.
            FlexPanelAp sampleItemDetailFlex = LabelUtils.createSampleItemDetailFlex(rowIndex + "FlexPanelApEntity"
                    , resultRecord.getString("title")
                    , resultRecord.getString("text"));
            rowRecordFlexPanelAp.getItems().add(sampleItemDetailFlex);
            rowFlexPanelAp.getItems().add(rowRecordFlexPanelAp);
            flexPanelAp.getItems().add(rowFlexPanelAp);
            rowIndex++;
        }
        return flexPanelAp;
    }

    /**
     * Builds a full-width grey 14px heading with 6px vertical and 20px horizontal padding.
     */
    private LabelAp createTitleLabelAp(String controlKey, String title) {
        LabelAp label = LabelUtils.createLabel1(controlKey, title, null);
        label.setFontSize(14);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("6px");
        padding.setBottom("6px");
        padding.setLeft("20px");
        padding.setRight("20px");
        style.setPadding(padding);
        label.setStyle(style);
        label.setForeColor("#666666");
        label.setWidth(new LocaleString("100%"));
        return label;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Only keys of the dynamically built cards are handled; other controls pass through
        // unchanged.
        if (key.startsWith(DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX)) {
            // 解析recordId
            String recordId = key.split("_")[1];
            // Selecting the card that is already current changes nothing and does not reload the
            // sub-form.
            if (recordId.equals(getPageCache().get(CACHE_CURRENT_SELECT_RECORD_ID))) {
                return;
            }

            // 修改当前选中的边框样式
            changeBorderStyle(DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX + getPageCache().get(CACHE_CURRENT_SELECT_RECORD_ID), "1px solid #d7d7e5");
            // 修改当前获取的边框样式
            changeBorderStyle(key, "1px solid #5582f3");
            // The cache is updated only after the old card's border is reset, because that reset
            // reads the previous id from the cache.
            getPageCache().put(CACHE_CURRENT_SELECT_RECORD_ID, recordId);

            // 展示当前选中节点数据
            showSampleResult(recordId);
        }
    }

    /**
     * 修改边框样式
     *
     * @param key
     * @param borderStyle
     */
    private void changeBorderStyle(String key, String borderStyle) {
        // Builds the metadata patch for one control: the same border value under the r, l, t and b
        // keys of a b map inside an s map. The patch is applied with updateControlMetadata.
        Map<String, Object> borderMap = new HashMap<>(4);
        borderMap.put("r", borderStyle);
        borderMap.put("l", borderStyle);
        borderMap.put("t", borderStyle);
        borderMap.put("b", borderStyle);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("b", borderMap);
        Map<String, Object> map = new HashMap<>(1);
        map.put("s", styleMap);
        this.getView().updateControlMetadata(key, map);
    }

}
