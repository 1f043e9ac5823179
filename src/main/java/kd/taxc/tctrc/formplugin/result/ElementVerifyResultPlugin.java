/*
 * Builds the result card for an element-check risk run: it lists each result record's conditions
 * as label rows, shows the calculation formula of the selected element, and charts that element's
 * values over the period. init reads the run's result records, turns each record's json_tag into
 * filter elements with display names, and adds title, name and element-label panels to the filter
 * container, preselecting the first element label. afterBindData, and onGetControl for element
 * labels, read the element id from a label key, query its formulas and rebuild the formula panel
 * through setFormula. They then chart the first clickable formula element. The page cache carries
 * state between these events: panel keys to delete, the selected label in each area, formula label
 * keys, and the original-case element codes. click moves label highlighting and opens a modal
 * detail form for the eleinfolabel control.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.kingscript.util.Tuple;
import kd.taxc.tctrc.business.tctrc.TctrcResultRecordsBusiness;
import kd.taxc.tctrc.business.tdm.TdmElementGroupBusiness;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 要素核对
 */
@Deprecated
public class ElementVerifyResultPlugin extends AbstractResultPlugin implements ClickListener {
    /**
     * Page-cache key under which init stores the comma-joined fieldid values of all loaded result
     * records.
     */
    private static final String CURRENT_ELEMENT_RESULT_ID = "current_field_id";
    private static final String IS_EMPTY_FIELD = "isemptyfield";
    private static final String IS_DENOMINATOR_ZERO = "isdenominatorzero";
    public static final String TRUE_STRING = "true";
    private static final String TDM_ELEMENT_RESULT_ENTITY = "tdm_element_result";
    private static final String ELE_FORMULA_FLEX = "flexpanelap11";
    /**
     * Page-cache key for the first clickable element label built by init; afterBindData parses an
     * element id out of it to build the first formula panel.
     */
    private static final String ELE_DEFAULT_FIRST_CODE_KEY = "eledefaultfirstcodekey";
    /**
     * Page-cache key for the first clickable formula label built by createElementLabels; the third
     * "_&" segment of the stored key is the element code that gets charted.
     */
    private static final String DEFAULT_FIRST_ELE_BY_CHAT = "defaultFirstEleByChat";
    /**
     * Page-cache key for the comma-joined element numbers of the current formula labels in their
     * original case, used by getTrueEleCode to undo the lowercasing of label keys.
     */
    private static final String ELEMENT_TRUE_KEYS = "elementTrueKeys";
    /**
     * 要素计算过程缓存key
     */
    private static final String ELE_FORMULA_KEYS = "eleformulakeys";
    /**
     * Page-cache key holding the lowercased key of the current formula panel, so clearOldControl
     * can remove it before a rebuild.
     */
    private static final String ELE_FORMULA_PARENT_KEYS = "eleformulaparentkeys";
    /**
     * Page-cache key for the lowercased key of the highlighted label in the filter area;
     * clearLastClickStyle resets that label when another is clicked.
     */
    private static final String ITEM_CLICK_KEY_CACHE = "item_click_key_cache";
    /**
     * Page-cache key for the key of the highlighted label in the formula area, which is also the
     * element eleinfolabel opens details for.
     */
    private static final String DISPLAY_ITEM_CLICK_KEY_CACHE = "display_item_click_key_cache";
    private static Log logger = LogFactory.getLog(ElementVerifyResultPlugin.class);

    /**
     * Fills container "flexpanelapfliter" with one block per result record of the run. A block is
     * a grey condition title, the record title and a panel of element labels. If filterKeyStr is
     * already cached, the method only deletes the panels named there and adds nothing back.
     */
    @Override
    protected void init(DynamicObject dynamicObject) {
        QFilter filter = new QFilter("resultid", "=", dynamicObject.get("id"));
        // Record rows are queried by resultid only to collect their ids; the full objects are then
        // loaded by those ids.
        DynamicObjectCollection records = TctrcResultRecordsBusiness.getTctrcResultRecords(filter);
        // 所有结果记录id
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        logger.info("开始查询核对项卡片，风险运行记录表。");
        DynamicObject[] load = TctrcResultRecordsBusiness.getTctrcResultRecordsBus(new QFilter("id", "in", idList));
        Container container = getView().getControl("flexpanelapfliter");
        String filterKeyStr = this.getPageCache().get("filterKeyStr");
        StringBuilder keyStr = new StringBuilder();
        if (null != filterKeyStr) {
            String[] keys = filterKeyStr.split(",");
            for (String str : keys) {
                container.deleteControls(new String[]{str});
            }
        } else {
            // row counts only records that have a json_tag, so panel keys run 0FlexPanelApEntity,
            // 1FlexPanelApEntity and so on, with no gaps for skipped records.
            int row = 0;
            boolean lengthMoreThenOne = load.length > 1;
            // Passed into and returned from bindClick on each record, so only the first element
            // label across all records is preselected.
            Boolean isFirstEle = Boolean.TRUE;
            String eleDefaultFirstCodeKey = null;
            StringJoiner logJoiner = new StringJoiner("\r\n");
            for (DynamicObject record : load) {
                // True only for the first record that has a json_tag, because row is incremented
                // only inside that branch.
                Boolean isFistOne = row == 0 ? Boolean.TRUE : Boolean.FALSE;
                String json_tag = record.getString("json_tag");
                if (StringUtils.isNotEmpty(json_tag)) {
                    logJoiner.add("json_tag:" + json_tag);
                    List<FilterElement> elements = SerializationUtils.fromJsonStringToList(json_tag, FilterElement.class);
                    //按元素id替换为元素名称
                    elements = filterEleNumber(elements);
                    ArrayList<Map<String, Object>> items = new ArrayList<>();
                    // An exist value that is set and not "1" (for example "0") picks the "not
                    // present" wording; "1", empty or missing picks the "present" wording.
                    String title = !"1".equalsIgnoreCase(record.getString("exist")) && !StringUtil.isEmpty(record.getString("exist")) ?
                            ResManager.loadKDString("不存在以下情况时判定为风险。", "ElementVerifyResultPlugin_2", "taxc-tctrc-formplugin") :
                            ResManager.loadKDString("存在以下情况时判定为风险", "ElementVerifyResultPlugin_1", "taxc-tctrc-formplugin");
                    String nametitle = record.getString("title");
                    // With three records, the first title stays plain and the second and third get
                    // the "且" prefix, so the blocks read as conditions that must all hold.
                    if (load.length > 1) {
                        title = lengthMoreThenOne && isFistOne ? title : String.format(ResManager.loadKDString("且%s", "ElementVerifyResultPlugin_3", "taxc-tctrc-formplugin"), title);
                    }
                    // Suffixing the label keys with the record's fieldid keeps them distinct
                    // between records.
                    LabelAp infoLabelAp = createLabelAp("title_" + record.getString("fieldid"), title);
                    infoLabelAp.setForeColor("#999");
                    items.add(infoLabelAp.createControl());
                    LabelAp nametitleap = createLabelAp("nametitle_" + record.getString("fieldid"), nametitle);
                    nametitleap.setForeColor("#1b1b28");
                    items.add(nametitleap.createControl());
                    String key = row + "FlexPanelApEntity";
                    FlexPanelAp labels = LabelUtils.createFlex(key, elements);
                    // bindClick makes the element labels clickable and may select one; the
                    // returned pair carries the updated first-element flag and the selected key,
                    // or null.
                    Tuple<Boolean, String> tuple = bindClick(labels, record, elements, isFirstEle);
                    isFirstEle = tuple.getKey();
                    // Once a key has been picked, later records return null and leave it
                    // unchanged, so the first pick is kept.
                    eleDefaultFirstCodeKey = tuple.getValue() != null ? tuple.getValue() : eleDefaultFirstCodeKey;
                    // Remembered so that a later init call can delete exactly these panels.
                    keyStr.append(key).append(',');
                    items.add(labels.createControl());
                    container.addControls(items);
                    row++;
                }
            }
            if (logJoiner.length() > 0) {
                logger.info(logJoiner.toString());
            }
            if (StringUtils.isNotEmpty(eleDefaultFirstCodeKey)) {
                this.getPageCache().put(ELE_DEFAULT_FIRST_CODE_KEY, eleDefaultFirstCodeKey);
                // Lowercased to match the key form setClickStyle caches, so the next click can
                // reset this preselected label.
                this.getPageCache().put(ITEM_CLICK_KEY_CACHE, eleDefaultFirstCodeKey.toLowerCase());
            }
            if (load.length > 0) {
                List<String> elementResultIdList = new ArrayList<>(load.length);
                for (DynamicObject object : load) {
                    elementResultIdList.add(object.getString("fieldid"));
                }
                this.getPageCache().put(CURRENT_ELEMENT_RESULT_ID, String.join(",", elementResultIdList));
            }
            // Stored even when no panel was built, so any later init takes the delete branch
            // instead of adding the panels a second time.
            this.getPageCache().put("filterKeyStr", keyStr.toString());
        }

    }

    /**
     * json_tag字段中元素按id替换为元素名称
     *
     * @param elements
     * @return
     */
    private List<FilterElement> filterEleNumber(List<FilterElement> elements) {
        // Collects each element id and contrast element id, skipping empty ids and a contrast id
        // of "undefined". The set removes duplicates before the query.
        Set<String> ids = new HashSet<>();
        for (FilterElement element : elements) {
            if (null != element.getElement() && StringUtil.isNotEmpty(element.getElement().getId())) {
                ids.add(element.getElement().getId());
            }
            if (null != element.getContrastValue() && null != element.getContrastValue().getElement() &&
                    StringUtil.isNotEmpty(element.getContrastValue().getElement().getId())
                    && !"undefined".equalsIgnoreCase(element.getContrastValue().getElement().getId())) {
                ids.add(element.getContrastValue().getElement().getId());
            }
        }
        // Each id is parsed as a long, so a non-numeric id throws NumberFormatException here.
        DynamicObject[] dynamicObjects = TdmElementGroupBusiness.getTdmElementGroupDetails2(new QFilter("id", "in", ids.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())));
        Map<String, String> id2EleNameMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("name")));
        // Renames in place: every element or contrast element whose id was found gets the element
        // name as its value. Others keep their value, and the same list is returned.
        for (FilterElement element : elements) {
            boolean elementHasName = null != element.getElement() && null != id2EleNameMap && null != id2EleNameMap.get(element.getElement().getId());
            if (elementHasName) {
                element.getElement().setValue(id2EleNameMap.get(element.getElement().getId()));
            }
            boolean contrastHasName = null != element.getContrastValue() && null != element.getContrastValue().getElement() &&
                    null != id2EleNameMap && null != id2EleNameMap.get(element.getContrastValue().getElement().getId());
            if (contrastHasName) {
                element.getContrastValue().getElement().setValue(id2EleNameMap.get(element.getContrastValue().getElement().getId()));
            }
        }
        return elements;
    }

    /**
     * Handles the creation of two families of dynamic label controls. Element labels in the filter
     * area rebuild the formula panel and the chart. Bottom labels in the formula area redraw only
     * the chart.
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith("label_element_&")) {
            // The highlight moves before the key is parsed, so it changes even when the early
            // returns below are taken.
            setClickStyle(key.toLowerCase(), ITEM_CLICK_KEY_CACHE);
            // 构件key的特性label_element_&调整要素顺序_&402072
            String[] arr = key.split("_");
            // Keys with fewer than five "_" segments are ignored; the fifth segment is read as a
            // comma-separated list of element ids.
            if (EmptyCheckUtils.isEmpty(arr) || arr.length < 5) {
                return;
            }
            String elementid = arr[4];
            DynamicObject[] load = TdmElementGroupBusiness.getTdmElementGroupDetails2(new QFilter("id", "in", Arrays.stream(elementid.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList())));
            if (null == load || load.length == 0) {
                return;
            }
            // Enabled element info is passed to the formula query along with the loaded element.
            Map<String, DynamicObject> ele2EleInfoMap = ElementSqlService.queryAllEnableEleInfoMap();
            //初始化计算公式区域,如果有叶子节点，则默认点第第一个叶子节点
            initResultShowForm(load, ele2EleInfoMap);
            // createElementLabels, run inside initResultShowForm, stores the first clickable
            // formula key here; its third "_&" segment is the element code to chart.
            String isDefaultFirstEleByChat = this.getPageCache().get(DEFAULT_FIRST_ELE_BY_CHAT);
            if (StringUtils.isNotEmpty(isDefaultFirstEleByChat)) {
                String eleCode = isDefaultFirstEleByChat.split("_&")[2];
                // 初始化明细图表
                initChart(eleCode);
            }
        } else if (key.startsWith("label_&bottom")) {
            setClickStyle(key.toLowerCase(), DISPLAY_ITEM_CLICK_KEY_CACHE);
            String eleCode = key.split("_&")[2];
            // 初始化明细图表
            initChart(eleCode);
        }
    }

    /**
     * The order is required: the previous highlight is reset through the old cached key before the
     * new key is cached. Caching first would reset the label that was just highlighted.
     */
    private void setClickStyle(String key, String itemClickKeyCache) {
        //清除上次点击效果
        key = key.toLowerCase();
        clearLastClickStyle(itemClickKeyCache);
        //添加点击效果样式
        doSetClickStyle(key);
        cacheCurrentClickKey(key, itemClickKeyCache);

    }

    private void cacheCurrentClickKey(String key, String itemClickKeyCache) {
        this.getPageCache().put(itemClickKeyCache, key);
    }

    /**
     * Applies the selected colours by updating the control's metadata, with bc as background and
     * fc as foreground.
     */
    private void doSetClickStyle(String key) {
        Map<String, Object> stylemap = new HashMap<>(8);
        // 设置为点击色
        stylemap.put("bc", "#5582F3");
        // 设置为 #FFFFFF
        stylemap.put("fc", "#FFFFFF");
        this.getView().updateControlMetadata(key.toLowerCase(), stylemap);
    }

    /**
     * 清除上次点击效果
     *
     * @param itemClickKeyCache
     */
    private void clearLastClickStyle(String itemClickKeyCache) {
        // Does nothing when no label has been highlighted in this area yet.
        if (null != this.getPageCache().get(itemClickKeyCache)) {
            String lastClickKey = this.getPageCache().get(itemClickKeyCache);
            Map<String, Object> stylemap1 = new HashMap<>(8);
            // 设置为超链接默认色
            stylemap1.put("bc", "#fff");
            // 设置为 #5E80EB
            stylemap1.put("fc", "#5E80EB");
            this.getView().updateControlMetadata(lastClickKey.toLowerCase(), stylemap1);
        }
    }

    /**
     * Resolves the code's original case, then loads the element's result row and its definition,
     * and returns silently if either is missing. It sets the description and name labels and
     * fetches values for the run org, calculation type and dates. It shows the same message when
     * the denominator is zero or the field is empty, and still draws the point-line chart.
     */
    private void initChart(String eleCode) {
        eleCode = getTrueEleCode(eleCode);
        final DynamicObject runorg = (DynamicObject) this.getModel().getValue("runorg");
        DynamicObject eleResult = getEleInfo(eleCode);
        DynamicObject eleInfo = getEleInfoByCode(eleCode);
        if (null == eleResult || null == eleInfo) {
            return;
        }
        String caltype = (String) this.getModel().getValue("caltype");
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        String eleName = eleResult.getString("name");
        String isEmptyField = eleResult.getString(IS_EMPTY_FIELD);
        String isDenominatorZero = eleResult.getString(IS_DENOMINATOR_ZERO);
        //元素描述
        String desc = eleInfo.getString("describe");
        Label eledesc = (Label) this.getView().getControl("eledesc");
        if (EmptyCheckUtils.isEmpty(desc)) {
            eledesc.setText(ELEMENT_DESC_NO);
        } else {
            eledesc.setText(desc);
        }
        //元素名称
        Label label = (Label) this.getView().getControl("elementname");
        label.setText(eleName);
        //传入数据
        final Map<String, List> resultMap = getElementsByPeriod(runorg.getLong("id"), eleCode, caltype, startDate, endDate, 0);
        if (TRUE_STRING.equals(isDenominatorZero)) {
            showMessage(this.getView());
        } else if (TRUE_STRING.equals(isEmptyField)) {
            showMessage(this.getView());
        }
        initChart(resultMap, eleName, "pointlinechartap", false);
    }

    /**
     * Label keys are lowercased, so a code cut from a key may have lost its case. For example,
     * cached "AbC,Def" and input "abc" give "AbC". With no cache the input is returned; a cache
     * with no case-insensitive match throws NoSuchElementException.
     */
    private String getTrueEleCode(String eleCode) {
        String keys = this.getPageCache().get(ELEMENT_TRUE_KEYS);
        if (StringUtils.isEmpty(keys)) {
            return eleCode;
        } else {
            return Arrays.stream(keys.split(",")).filter(v -> eleCode.equalsIgnoreCase(v)).findFirst().get();
        }
    }

    /**
     * Finds the result row for this element among the run org's rows with usetype "0". The start
     * must equal the model's start date, and the end must equal the last day of the end date's
     * month. The earliest row by runtime is returned, or null when none match.
     */
    private DynamicObject getEleInfo(String eleCode) {
        final DynamicObject runorg = (DynamicObject) this.getModel().getValue("runorg");
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        QFilter elementcode = new QFilter("element", "=", eleCode);
        // The start date is formatted and parsed back into a Date before it is compared with
        // startdata.
        QFilter startdata = new QFilter("startdata", "=", DateUtils.stringToDate(DateUtils.format(startDate)));
        QFilter enddata = new QFilter("enddata", "=", DateUtils.stringToDate(DateUtils.format(DateUtils.getLastDateOfMonth(endDate))));
        // The OR sits inside the end-date condition, so a row matches with either the
        // formatted-and-parsed month end or the raw one.
        enddata.or(new QFilter("enddata", "=", DateUtils.getLastDateOfMonth(endDate)));
        QFilter qelement = new QFilter("org", "=", runorg.get("id"));
        QFilter usetype = new QFilter("usetype", "=", "0");
        qelement.and(usetype);
        qelement.and(elementcode);
        qelement.and(startdata);
        qelement.and(enddata);
        DynamicObjectCollection doc = QueryServiceHelper.query(TDM_ELEMENT_RESULT_ENTITY, "id,element,name,startdata,enddata,value,isemptyfield,isdenominatorzero,elestartdate,eleenddate", new QFilter[]{qelement}, "runtime asc");
        if (CollectionUtils.isEmpty(doc)) {
            return null;
        }
        return doc.get(0);
    }

    /**
     * Only eleinfolabel is registered here; its clicks reach the eleinfolabel branch of click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label button = (Label) this.getControl("eleinfolabel");
        button.addClickListener(this);
    }

    /**
     * Returns the first element definition whose number equals the code, or null when there is
     * none.
     */
    private DynamicObject getEleInfoByCode(String eleCode) {
        QFilter elementcode = new QFilter("number", "=", eleCode);
        DynamicObjectCollection doc = TdmElementGroupBusiness.getTdmElementGroupQuery2(elementcode);
        if (CollectionUtils.isEmpty(doc)) {
            return null;
        }
        return doc.get(0);
    }


    /**
     * Uses only the first loaded element. Custom parameter resultid must be present as a Long,
     * because it is cast and unboxed to long. type is computed only for the log line.
     */
    private void initResultShowForm(DynamicObject[] load, Map<String, DynamicObject> ele2EleInfoMap) {
        if (null == load || load.length == 0) {
            return;
        }
        String type = load[0].getBoolean("bottom") ? "1" : "0";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 从主页面传过来的运行结果Id
        long resultId = (long) customParams.get("resultid");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, "tctrc_risk_run_result");
        String riskCode = dynamicObject.getDynamicObject("risk").getString("number");
        Date startdate = dynamicObject.getDate("startdate");
        Date enddate = dynamicObject.getDate("enddate");
        String orgid = dynamicObject.getDynamicObject("runorg").getString("id");
        logger.info("startdate:" + startdate + ",enddate:" + enddate + ",riskCode:" + riskCode + ",type:" + type + ",orgid:" + orgid);
        // The formula terms for the element come from the run result, the element row and the
        // enabled-element map, and are handed to setFormula for display.
        List<Formula> formulasNo = RiskCalSerivce.queryFormulaByeElement(dynamicObject, load[0], ele2EleInfoMap);
        formulasNo.forEach(formula -> {
            logger.info("startdate:" + formula.getStartDate() + "");
        });
        setFormula(formulasNo, load[0]);
    }

    /**
     * Builds one label per formula term. Terms of type "1" are clickable elements, and other terms
     * such as the "=" operator are plain text. A term flagged empty-field or zero-denominator
     * shows the no-value text; otherwise its value is shown as a decimal. The first clickable
     * label is preselected, and the label keys are cached so the next rebuild can remove them.
     */
    protected FlexPanelAp createElementLabels(String flexkey, List<Formula> formulas, boolean isBottom) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(flexkey);
        List<String> elementKeys = new ArrayList<>();
        List<String> elementTrueKeys = new ArrayList<>();
        Boolean isDefaultFirstEle = Boolean.TRUE;

        ElementSqlService.queryAllEnableEleInfoMap();
        if (formulas != null && formulas.size() != 0) {
            String displayItemClickKey = "";
            for (int i = 0; i < formulas.size(); i++) {
                Formula formula = formulas.get(i);
                // Only type "1" terms are clickable and can become the default charted element.
                boolean clickable = formula.getType().equals("1");
                String keys = createElementLableKey(formula, i, isBottom);
                StringBuilder value = new StringBuilder();
                String elementNumber = formula.getCode();
                QFilter qFilter = new QFilter("number", "=", elementNumber);
                // Looks up the element definition by number for each term; when none is found, the
                // value is treated as not a rate.
                DynamicObject element = TdmElementGroupBusiness.getTdmElementGroupSingleQuery7(qFilter);
                boolean isRateTypeElement = false;
                if (element != null) {
                    isRateTypeElement = element.getBoolean("typevalue");
                }
                if ("true".equals(formulas.get(i).getIsEmptyField())
                        || "true".equals(formulas.get(i).getIsDenominatorZero())) {
                    value.append(getFormatNoValueString());
                } else {
                    BigDecimal decimal = BigDecimalUtil.toBigDecimal(formulas.get(i).getValue());
                    // Rate-type values are shown as percentages except on bottom labels, e.g.
                    // 0.1234 becomes 12.34%, rounded half up to two decimals.
                    if (isRateTypeElement && !isBottom) {
                        //底册类型是比率，且不是底册标签，那么就转换
                        value
                                .append(decimal.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP))
                                .append('%');
                    } else {
                        value.append(decimal);
                    }
                }
                if ("true".equals(formulas.get(i).getIsEmptyField())) {
                    value = new StringBuilder(getFormatNoValueString());
                }

                LabelAp label = createLabel(keys, StringUtils.trim(formulas.get(i).getName()), value.toString(), clickable);
                flex.getItems().add(label);
                // Only the first clickable term is preselected, and its key becomes both the
                // highlighted formula key and the default chart key.
                if (isDefaultFirstEle && clickable) {
                    isDefaultFirstEle = Boolean.FALSE;
                    setClickColStyle(label);
                    displayItemClickKey = label.getKey();
                }
                // Keys are stored lowercased, matching how they are looked up when cleared; the
                // element number is kept in original case for getTrueEleCode.
                elementKeys.add(keys.toLowerCase());
                elementTrueKeys.add(elementNumber);
            }
            if (StringUtils.isNotEmpty(displayItemClickKey)) {
                this.getPageCache().put(DISPLAY_ITEM_CLICK_KEY_CACHE, displayItemClickKey);
                this.getPageCache().put(DEFAULT_FIRST_ELE_BY_CHAT, displayItemClickKey);
            }
        }
        // All three caches are rewritten even for an empty formula list, which leaves empty key
        // lists.
        this.getPageCache().put(ELE_FORMULA_KEYS, elementKeys.stream().collect(Collectors.joining(",")));
        this.getPageCache().put(ELE_FORMULA_PARENT_KEYS, flexkey.toLowerCase());
        this.getPageCache().put(ELEMENT_TRUE_KEYS, elementTrueKeys.stream().collect(Collectors.joining(",")));
        return flex;
    }

    /**
     * The old formula controls must be cleared first, because clearOldControl reads the keys
     * cached by the previous createElementLabels, and the build below overwrites them.
     */
    private void setFormula(List<Formula> formulas, DynamicObject element) {
        //清除掉上次点击带过来的标签
        clearOldControl();
        Container container = getView().getControl(ELE_FORMULA_FLEX);
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        addFormula(formulas, element);
        boolean isBottom = element.getBoolean("bottom");
        FlexPanelAp flex = createElementLabels(element.getString("number"), formulas, isBottom);
        items.add(flex.createControl());
        container.addControls(items);
    }

    /**
     * Removes the controls listed under the formula-label cache key and the parent-panel cache key
     * from the formula container.
     */
    private void clearOldControl() {
        Container container = getView().getControl(ELE_FORMULA_FLEX);
        doClearOldControl(container, ELE_FORMULA_KEYS);
        doClearOldControl(container, ELE_FORMULA_PARENT_KEYS);
    }

    /**
     * Prepends to the list in place. A non-bottom element with terms [A, +, B] becomes [self, =,
     * A, +, B]; a bottom element becomes [self, A, +, B].
     */
    private void addFormula(List<Formula> formulas, DynamicObject element) {
        Formula selfFormula = createElementSelfFormula(element);
        if (element.getBoolean("bottom")) {
            if (EmptyCheckUtils.isNotEmpty(selfFormula)) {
                formulas.add(0, selfFormula);
            }
        } else {
            Formula denghaoformula = new Formula("0", "=");
            formulas.add(0, denghaoformula);
            if (EmptyCheckUtils.isNotEmpty(selfFormula)) {
                formulas.add(0, selfFormula);
            }
        }
    }

    /**
     * Builds the clickable type "1" term for the element itself, with its number as code, and
     * takes value and flags from its result row. With no row, the value is "null" and the
     * empty-field flag is "true", so the label shows the no-value text.
     */
    private Formula createElementSelfFormula(DynamicObject element) {
        Formula elementSelf = new Formula("1", element.getString("name"));
        //编码作为替换专用
        elementSelf.setCode(element.getString("number"));
        DynamicObject eleInfo = getEleInfo(element.getString("number"));
        if (null == eleInfo) {
            elementSelf.setValue("null");
            elementSelf.setIsEmptyField("true");
            elementSelf.setIsDenominatorZero("false");
        } else {
            elementSelf.setValue(eleInfo.getString("value"));
            elementSelf.setIsDenominatorZero(eleInfo.getString("isdenominatorzero"));
            elementSelf.setIsEmptyField(eleInfo.getString("isemptyfield"));
        }
        return elementSelf;
    }

    /**
     * Makes every label whose key contains "element" clickable. While isFirstEle is true, the
     * first such label is styled as selected and its key returned with the flag set to false. A
     * panel with no labels returns false and null, which stops later records from preselecting.
     */
    private Tuple<Boolean, String> bindClick(FlexPanelAp labels, DynamicObject record, List<FilterElement> elements, Boolean isFirstEle) {
        List<ControlAp<?>> items = labels.getItems();
        if (CollectionUtils.isEmpty(items)) {
            return new Tuple<>(false, null);
        }
        String eleDefaultFirstCodeKey = null;
        for (ControlAp ap : items) {
            LabelAp labelAp = (LabelAp) ap;
            if (labelAp.getKey().indexOf("element") > -1) {
                if (isFirstEle) {
                    eleDefaultFirstCodeKey = labelAp.getKey();
                    setClickColStyle(labelAp);
                    isFirstEle = Boolean.FALSE;
                }
                labelAp.setClickable(true);
            }
        }
        return new Tuple<>(isFirstEle, eleDefaultFirstCodeKey);
    }

    private void setClickColStyle(LabelAp labelAp) {
        labelAp.setForeColor("#FFFFFF");
        labelAp.setBackColor("#5582F3");
    }

    /**
     * On first display, builds the formula panel and chart for the element label that init
     * preselected, using the same key parsing as onGetControl. It expects
     * DEFAULT_FIRST_ELE_BY_CHAT to have been set by that build.
     */
    @Override
    public void afterBindData(EventObject e) {
        String eledefaultfirstcodekey = this.getPageCache().get(ELE_DEFAULT_FIRST_CODE_KEY);
        if (StringUtil.isEmpty(eledefaultfirstcodekey)) {
            return;
        }
        String[] arr = eledefaultfirstcodekey.split("_");
        if (EmptyCheckUtils.isEmpty(arr) || arr.length < 5) {
            return;
        }
        String elementid = arr[4];
        DynamicObject[] load = TdmElementGroupBusiness.getTdmElementGroupDetails2(new QFilter("id", "in", Arrays.stream(elementid.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList())));
        if (null == load || load.length == 0) {
            return;
        }
        Map<String, DynamicObject> ele2EleInfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        //初始化计算公式区域
        initResultShowForm(load, ele2EleInfoMap);
        String isDefaultFirstEleByChat = this.getPageCache().get(DEFAULT_FIRST_ELE_BY_CHAT);
        String eleCode = isDefaultFirstEleByChat.split("_&")[2];
        // 初始化明细图表
        initChart(eleCode);
    }

    /**
     * Handles clicks on "label_" controls and on eleinfolabel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();

        if (source.getKey().startsWith("label_")) {
            String keynew = source.getKey();
            String keyold = this.getPageCache().get("elementkey");
            // On the first such click, no key is cached yet, so the label named by the parent
            // form's elementkey parameter gets the default link colours back.
            if (null == keyold) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                //上级页面传过来的key
                keyold = (String) formShowParameter.getCustomParam("elementkey");
                Map<String, Object> stylemap1 = new HashMap<>(8);
                // 设置为超链接默认色
                stylemap1.put("bc", "#fff");
                // 设置为 #5E80EB
                stylemap1.put("fc", "#5E80EB");
                this.getView().updateControlMetadata(keyold.toLowerCase(), stylemap1);
            }
            this.getPageCache().put("elementkey", keynew);
            Map<String, Object> stylemap = new HashMap<>(8);
            // 设置为点击色
            stylemap.put("bc", "#5582F3");
            // 设置为 #FFFFFF
            stylemap.put("fc", "#FFFFFF");
            if (keynew != null) {
                this.getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
            }
        } else if (source.getKey().equals("eleinfolabel")) {
            // Opens the selected formula element's details in a modal form in view mode. It passes
            // the element number, org, month-aligned period of the run, runtime, element value and
            // calculation type. It returns without opening if the selection, the result row or the
            // element definition is missing.
            FormShowParameter param = new FormShowParameter();
            String elementKey = this.getPageCache().get(DISPLAY_ITEM_CLICK_KEY_CACHE);
            if (EmptyCheckUtils.isEmpty(elementKey)) {
                return;
            }
            // Index 2 of the "_&" split is the element code of the highlighted formula label.
            String[] elementKeyArr = elementKey.split("_&");
            String trueEleCode = getTrueEleCode(elementKeyArr[2]);
            DynamicObject eleResult = getEleInfo(trueEleCode);
            if (null == eleResult) {
                return;
            }
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            Object resultId = map.get("resultid");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, "tctrc_risk_run_result");
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("number", eleResult.getString("element"));
            String orgid = ((DynamicObject) this.getModel().getValue("runorg")).getString("id");
            customParams.put("orgid", orgid);
            customParams.put("sssjq", DateUtils.getFirstDateOfMonth(dynamicObject.getDate("startdate")));
            customParams.put("sssjz", DateUtils.getLastDateOfMonth(dynamicObject.getDate("enddate")));
            customParams.put("runtime", dynamicObject.getDate("runtime"));
            customParams.put("eleval", eleResult.get("value"));
            DynamicObject[] eles = TdmElementGroupBusiness.getTdmElementGroupDetails(new QFilter("number", "=", trueEleCode));
            if (EmptyCheckUtils.isEmpty(eles)) {
                return;
            }
            boolean bottom = eles[0].getBoolean("bottom");
            // Bottom elements open tdm_ele_bottom_info and others tdm_element_info.
            param.setFormId(bottom ? "tdm_ele_bottom_info" : "tdm_element_info");
            param.setStatus(OperationStatus.VIEW);
            //底册类型查询历史条目时间限制
            if (bottom) {
                Date elestartdate = eleResult.getDate("elestartdate");
                if (EmptyCheckUtils.isNotEmpty(elestartdate)) {
                    elestartdate = DateUtils.getFirstDateOfMonth(elestartdate);
                }
                Date eleenddate = eleResult.getDate("eleenddate");
                if (EmptyCheckUtils.isNotEmpty(eleenddate)) {
                    eleenddate = DateUtils.getLastDateOfMonth(eleenddate);
                }
                if (EmptyCheckUtils.isNotEmpty(elestartdate)) {
                    customParams.put("sssjq", elestartdate);
                }
                if (EmptyCheckUtils.isNotEmpty(eleenddate)) {
                    customParams.put("sssjz", eleenddate);
                }
            }
            customParams.put("caltype", this.getModel().getValue("caltype"));

            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        }
    }
}
