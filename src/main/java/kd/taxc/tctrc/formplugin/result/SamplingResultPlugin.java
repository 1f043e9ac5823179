/*
 * Builds a result view for one risk run result, driven by the "resultid" custom parameter and the
 * page cache. While control metadata loads, initFilter queries the result's records and renders
 * one bordered, clickable panel per record, with a risk-condition title and label. init groups
 * each record's entry key/value pairs into rows, stores them as JSON under CACHE_RECORD_KEY, then
 * opens the sampling list for the first record. Later, onGetControl and selectRowsChange switch
 * CURRENT_RECORD_ID to another record. openPage reads the cache, so it only works once initCache
 * has stored it.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.tctrc.TctrcResultRecordsBusiness;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

@Deprecated
public class SamplingResultPlugin extends AbstractResultPlugin implements SelectRowsEventListener, CreateListColumnsListener, CreateListDataProviderListener {
    /**
     * Page cache key for the id of the record whose sampling list is current; onGetControl,
     * initCache and selectRowsChange write it.
     */
    private static final String CURRENT_RECORD_ID = "current_record_id";
    /**
     * Page cache key for a JSON map. It maps each record id to a JSON list of its rows, and
     * "<id>-fieldid" to that record's field id.
     */
    private static final String CACHE_RECORD_KEY = "recordCache";

    private static Log logger = LogFactory.getLog(SamplingResultPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter formParamter = (FormShowParameter) e.getSource();
        Map<String, Object> map = formParamter.getCustomParams();
        // Without a "resultid" parameter no custom controls are added; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        Object result = map.get("resultid");
        if (result == null) {
            return;
        }
        Long resultId = Long.parseLong(String.valueOf(result));

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, "tctrc_risk_run_result");

        FlexPanelAp headPanelAp = initFilter(dynamicObject);
        Map<String, Object> mapHead = new HashMap<>();
        // Only the items of the built panel are injected, into the existing "flexpanelapfliter"
        // container; the outer "filterPanelap" panel itself is discarded.
        mapHead.put("id", "flexpanelapfliter");
        mapHead.put("items", headPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();

        // Only panel keys with this prefix get the border and click handling; all other controls
        // keep their default handling.
        if (key.startsWith("flexpanelapentityrow_")) {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>(1);
            Map<String, Object> borderMap = new HashMap<>(4);
            // The same solid blue border is set on all four sides, nested as style "s" then border
            // "b" in the metadata update.
            borderMap.put("r", "1px solid #419bf9");
            borderMap.put("l", "1px solid #419bf9");
            borderMap.put("t", "1px solid #419bf9");
            borderMap.put("b", "1px solid #419bf9");
            styleMap.put("b", borderMap);
            map.put("s", styleMap);
            this.getView().updateControlMetadata(key, map);
            Label flex = new Label();
            flex.setKey(key);
            flex.setView(this.getView());
            // The plugin itself is registered as click listener on the label wrapping the panel.
            flex.addClickListener(this);
            e.setControl(flex);

            // control key ends with the record id
            String recordId = key.split("_")[1];
            // split("_")[1] takes the second segment, so "flexpanelapentityrow_123" yields "123";
            // an id containing "_" would be cut at that point.
            getPageCache().put(CURRENT_RECORD_ID, recordId);

            openPage(recordId);
        }
    }

    private void openPage(String recordId) {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("recordId", recordId);
        // The "data" value is the record's JSON row list, passed on as a string without parsing.
        Map<String, String> cacheData = SerializationUtils.fromJsonString(getPageCache().get(CACHE_RECORD_KEY), Map.class);
        customParams.put("data", cacheData.get(recordId));
        customParams.put(recordId + "-fieldid", (cacheData.get(recordId + "-fieldid")));
        PageShowCommon.showForm("flexpanelap21", "tctrc_sampling_list", getView(), customParams);
    }


    // 过滤条件
    private FlexPanelAp initFilter(DynamicObject dynamicObject) {
        // Records are queried twice: first for their ids, then loaded in full by id through a
        // separate business method.
        QFilter filter = new QFilter("resultid", "=", dynamicObject.get("id"));
        DynamicObjectCollection records = TctrcResultRecordsBusiness.getTctrcResultRecords(filter);
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());

        DynamicObject[] load = TctrcResultRecordsBusiness.getTctrcResultRecordsBus3(new QFilter("id", "in", idList));

        FlexPanelAp flexPanelAps = new FlexPanelAp();
        flexPanelAps.setKey("filterPanelap");
        // With more than one record, every title after the first is wrapped in the "且%s" format,
        // so the conditions read as a chain joined by "and".
        boolean lengthMoreThenOne = load.length > 1;
        int row = 0;
        for (DynamicObject record : load) {
            Boolean isFistOne = row == 0 ? Boolean.TRUE : Boolean.FALSE;
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey("FlexPanelApEntityRow_" + record.getString("id"));
            Style style = new Style();
            LabelUtils.setBorder(style, "1px solid #ebebf2");
            Padding pd = new Padding();
            // Left padding and left margin are both -100px.
            pd.setLeft("-100px");
            style.setPadding(pd);
            Margin margin = new Margin();
            margin.setLeft("-100px");
            style.setMargin(margin);
            flexPanelAp.setStyle(style);
            flexPanelAp.setClickable(true);

            String text = record.getString("text");
            // The "does not exist" wording is chosen only when exist is non-empty and not "1"; an
            // empty exist or "1" yields the "exists" wording.
            String title = !"1".equalsIgnoreCase(record.getString("exist")) && !StringUtil.isEmpty(record.getString("exist")) ?
                    ResManager.loadKDString("不存在以下情况时判定为风险。", "SamplingResultPlugin_3", "taxc-tctrc-formplugin") :
                    ResManager.loadKDString("存在以下情况时判定为风险。", "SamplingResultPlugin_2", "taxc-tctrc-formplugin");
            String nametitle = record.getString("title");

            //多条规则
            if (load.length > 1) {
                title = lengthMoreThenOne && isFistOne ? title :
                        String.format(ResManager.loadKDString("且%s", "SamplingResultPlugin_4", "taxc-tctrc-formplugin"), title);

            }
            LabelAp infoLabelAp = createLabelApTitle("title_" + record.getString("fieldid"), title);
            flexPanelAp.getItems().add(infoLabelAp);


            LabelAp nametitleap = createLabelApNameTitle("nametitle_" + record.getString("fieldid"), nametitle);
            // Inner flex keys come from the loop counter: "0FlexPanelApEntity",
            // "1FlexPanelApEntity", and so on.
            String key = (row) + "FlexPanelApEntity";
            FlexPanelAp flex = LabelUtils.createFlex(key, text, nametitleap);
            flexPanelAp.getItems().add(flex);
            row++;

            flexPanelAps.getItems().add(flexPanelAp);
        }

        return flexPanelAps;
    }

    @Override
    protected void init(DynamicObject dynamicObject) {
        QFilter filter = new QFilter("resultid", "=", dynamicObject.get("id"));
        DynamicObjectCollection records = TctrcResultRecordsBusiness.getTctrcResultRecords(filter);
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());

        // This load uses getTctrcResultRecordsBus2, not the Bus3 method used by initFilter, and
        // the loaded records feed the entry grouping in initCache.
        DynamicObject[] load = TctrcResultRecordsBusiness.getTctrcResultRecordsBus2(new QFilter("id", "in", idList));
        initCache(load);

    }

    private void initCache(DynamicObject[] records) {
        IPageCache pageCache = getPageCache();
        Map<String, Map<String, String>> temp = new HashMap<>();
        Map<String, String> cacheData = new HashMap<>(16);
        for (DynamicObject record : records) {
            List<Map<String, String>> list = new ArrayList<>();
            String recordId = record.getString("id");
            DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
            // group entry key/value pairs into one row per index
            for (DynamicObject dynamicObject : entryentity) {
                String index = dynamicObject.getString("index");
                // Keying rows by recordId plus index keeps rows of different records apart even
                // when they share an index.
                String key = recordId + "-" + index;
                Map<String, String> map = temp.get(key);
                if (map == null) {
                    map = new HashMap<>();
                    temp.put(key, map);
                    map.put("id", index);
                    list.add(map);
                }
                // Example for record 7 with entries (1,a,x), (1,b,y), (2,a,z): the list becomes
                // [{id:1,a:x,b:y},{id:2,a:z}], in order of each index's first appearance.
                map.put(dynamicObject.getString("key"), dynamicObject.getString("value"));
            }
            cacheData.put(recordId, SerializationUtils.toJsonString(list));
            cacheData.put(record.getString("id") + "-fieldid", (record.getString("fieldid")));
        }
        pageCache.put(CACHE_RECORD_KEY, SerializationUtils.toJsonString(cacheData));
        // With no records nothing is opened and CURRENT_RECORD_ID is left unset.
        if (records.length > 0) {
            String recordId = records[0].getString("id");
            pageCache.put(CURRENT_RECORD_ID, recordId);
            openPage(recordId);
        }

    }

    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Only the first newly selected row is used; an empty selection makes get(0) throw. The
        // recordid read from that row becomes current before "billlistap" is refreshed.
        Integer row = evt.getNewRows().get(0);
        String recordid = (String) this.getModel().getValue("recordid", row);
        getPageCache().put(CURRENT_RECORD_ID, recordid);
        this.getView().updateView("billlistap");
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
