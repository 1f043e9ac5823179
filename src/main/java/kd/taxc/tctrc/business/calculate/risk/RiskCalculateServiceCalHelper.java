/*
 * Computes risk results for each pair of risk definition and run org, over one or more periods.
 * riskRunListCalculate splits the date range into periods by the risk's caltype, while
 * riskRunResultRecalculate reuses the period stored on each result; both call calculate. calculate
 * finds or creates the single result for that risk, org and exact period, skips a done result by
 * noting its period in the caller's errorMap, and resets any other result. It then judges it with
 * judgeNumber or judgeRules and saves the result, its rule records and a tctrc_handle_entity log
 * row. Element values come from elementValue, while sample reads data source rows.
 */
package kd.taxc.tctrc.business.calculate.risk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 风险计算：按运行清单（风险定义 + 运行组织）逐个频率期间计算风险结果
 */
public class RiskCalculateServiceCalHelper {
    private static final Log LOGGER = LogFactory.getLog(RiskCalculateServiceCalHelper.class);
    private static final String RESULT = "tctrc_risk_run_result";
    private static final String RECORDS = "tctrc_result_records";
    private static final String DATASOURCE = "tctb_custom_datasource";
    /**
     * Level codes are parsed once into longs, since rlevel is written as a long.
     */
    private static final long NON_RISK_LEVEL = Long.parseLong(RiskResultLevelEnum.NON_RISK.getCode());
    private static final long CALCULATE_ERROR_LEVEL = Long.parseLong(RiskResultLevelEnum.CALCULATE_ERROR.getCode());
    private static final String NUMBER_TYPE = RiskTypeEnum.NUMBER.getKey();
    /**
     * Text stored as the result when no value could be computed.
     */
    private static final String NO_DATA = "null";

    public enum RunTypeEnum {
        MANUAL_CALCULATION, RE_CALCULATION
    }

    private RiskCalculateServiceCalHelper() {
    }

    /** 计算运行清单在范围内的每个期间；已处理的期间不动，按风险名称记入 errorMap */
    public static void riskRunListCalculate(List<Long> riskRunListIds, Date startDate, Date endDate, RunTypeEnum runType,
                                            Map<String, List<String>> errorMap, HandleEntityTypeEnum handleType) {
        DynamicObject[] runLists = BusinessDataServiceHelper.load("tctrc_risk_run_list", "id,risk,runorg",
                new QFilter[]{new QFilter("id", "in", riskRunListIds)});
        for (DynamicObject runList : runLists) {
            DynamicObject risk = runList.getDynamicObject("risk");
            DynamicObject org = runList.getDynamicObject("runorg");
            // Run lists missing a risk or org are skipped without any message.
            if (risk == null || org == null) {
                continue;
            }
            // Calls calculate once for each period that CalUtils.getCalDate returns for the risk's
            // caltype.
            for (Map<String, Date> period : CalUtils.getCalDate(risk.getString("caltype"), startDate, endDate)) {
                calculate(risk, org, period, errorMap, handleType);
            }
        }
    }

    /** 按结果自身的风险、组织与期间重新计算；返回已处理而未计算的期间 */
    public static Map<String, List<String>> riskRunResultRecalculate(List<Long> resultIds, RunTypeEnum runType, HandleEntityTypeEnum handleType) {
        // A fresh map per call; it collects only the results skipped as done.
        Map<String, List<String>> errorMap = new HashMap<>(16);
        DynamicObject[] results = BusinessDataServiceHelper.load(RESULT, "id,risk,runorg,startdate,enddate",
                new QFilter[]{new QFilter("id", "in", resultIds)});
        for (DynamicObject result : results) {
            if (result.getDynamicObject("risk") == null || result.getDynamicObject("runorg") == null) {
                continue;
            }
            // Uses the CalUtils.START_DATE and END_DATE keys, the same ones calculate reads from
            // generated periods.
            Map<String, Date> period = new HashMap<>(2);
            period.put(CalUtils.START_DATE, result.getDate("startdate"));
            period.put(CalUtils.END_DATE, result.getDate("enddate"));
            calculate(result.getDynamicObject("risk"), result.getDynamicObject("runorg"), period, errorMap, handleType);
        }
        return errorMap;
    }

    /** 已处理期间的提示文本 */
    public static String handledMessage(Map<String, List<String>> errorMap) {
        // Each risk name becomes "name: periods", and entries are joined with "; ". For example,
        // {A=[p1, p2], B=[p3]} gives "A: p1,p2; B: p3", in HashMap order.
        return errorMap.entrySet().stream()
                .map(e -> e.getKey() + ": " + String.join(",", e.getValue()))
                .collect(Collectors.joining("; "));
    }

    private static void calculate(DynamicObject risk, DynamicObject org, Map<String, Date> period,
                                  Map<String, List<String>> errorMap, HandleEntityTypeEnum handleType) {
        Date startDate = period.get(CalUtils.START_DATE);
        Date endDate = period.get(CalUtils.END_DATE);
        // Start and end must match exactly, so one result is identified per risk, org and period.
        QFilter filter = new QFilter("risk", "=", risk.getPkValue()).and("runorg", "=", org.getPkValue())
                .and("startdate", "=", startDate).and("enddate", "=", endDate);
        DynamicObject result = BusinessDataServiceHelper.loadSingle(RESULT, "id,status,datestring", new QFilter[]{filter});
        String calType = risk.getString("caltype");
        // A done result is neither recalculated nor logged; only its period text goes into
        // errorMap under the risk name.
        if (result != null && DealStatusEnum.DONE.getCode().equals(result.getString("status"))) {
            errorMap.computeIfAbsent(risk.getString("name"), k -> new ArrayList<>()).add(result.getString("datestring"));
            return;
        }
        if (result == null) {
            result = BusinessDataServiceHelper.newDynamicObject(RESULT);
            result.set("risk", risk);
            result.set("runorg", org);
            result.set("startdate", startDate);
            result.set("enddate", endDate);
        } else {
            // An existing result keeps its id, but its old records are deleted so only this run's
            // records remain.
            DeleteServiceHelper.delete(RECORDS, new QFilter[]{new QFilter("resultid", "=", result.getPkValue())});
        }
        RiskService.setDateStrByCalType(calType, period, result);
        result.set("caltype", calType);
        result.set("runtime", new Date());
        // Status, bill status and earlier outputs are reset so nothing of the previous outcome
        // survives the recalculation.
        result.set("status", DealStatusEnum.TO_DO.getCode());
        result.set("billstatus", RiskHandleBillStatusEnum.TEMP.getCode());
        result.set("json", null);
        result.set("transmit", null);
        result.set("dealresult", null);
        List<DynamicObject> records = new ArrayList<>();
        try {
            // Number-type risks compare a formula against a threshold; every other type, sampling
            // included, goes through the rules.
            if (NUMBER_TYPE.equals(risk.getString("risktype"))) {
                judgeNumber(risk, org.getLong("id"), period, result);
            } else {
                judgeRules(risk, org.getLong("id"), period, result, records);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing element, an unknown operator or no rules,
            // turns into an error result. Records are cleared so partial rule records are not
            // saved.
            LOGGER.error("risk calculation failed: " + e.getMessage(), e);
            records.clear();
            result.set("result", NO_DATA);
            result.set("rlevel", CALCULATE_ERROR_LEVEL);
            result.set("riskdesc", String.format(ResManager.loadKDString("计算失败：%s", "RiskCalculateServiceCalHelper_0",
                    "taxc-tctrc-business"), e.getMessage()));
        }
        // The result is saved first, and its primary key is then written into each record's
        // resultid.
        SaveServiceHelper.save(new DynamicObject[]{result});
        for (DynamicObject record : records) {
            record.set("resultid", result.getPkValue());
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // A handle row is written for every calculated result, error results included. Number
        // risks log the result text; rule risks log the JSON summary.
        DynamicObject handle = BusinessDataServiceHelper.newDynamicObject("tctrc_handle_entity");
        handle.set("resultid", result.getPkValue());
        handle.set("riskresult", NUMBER_TYPE.equals(risk.getString("risktype")) ? result.getString("result") : result.getString("json"));
        handle.set("handler", RequestContext.get().getCurrUserId());
        handle.set("time", new Date());
        handle.set("type", handleType.getCode());
        SaveServiceHelper.save(new DynamicObject[]{handle});
    }

    /** 数值型：指标公式的值超过阈值（resultshow 为 2 时阈值为百分数）即为风险 */
    private static void judgeNumber(DynamicObject risk, long orgId, Map<String, Date> period, DynamicObject result) {
        String formula = risk.getString("formula");
        Map<String, BigDecimal> values = new HashMap<>(8);
        boolean noData = false;
        // Every element number in the formula is looked up. A single missing value marks the whole
        // formula as having no data, and the formula is then not evaluated.
        for (String number : CalUtils.getElementNumbers(formula)) {
            BigDecimal value = elementValue(orgId, number, period);
            noData |= value == null;
            values.put(number, value);
        }
        BigDecimal value = noData ? null : CalUtils.calculate(formula, values);
        // No data, or a null formula value, gives "无数据" at the non-risk level instead of an error.
        if (value == null) {
            result.set("result", NO_DATA);
            result.set("rlevel", NON_RISK_LEVEL);
            result.set("riskdesc", ResManager.loadKDString("无数据", "RiskCalculateServiceCalHelper_1", "taxc-tctrc-business"));
            return;
        }
        // With resultshow "2", bmvalue is a percentage, so 15 becomes 0.15; otherwise bmvalue is
        // used as it is.
        BigDecimal threshold = "2".equals(risk.getString("resultshow")) ? BigDecimalUtil.divideObject(risk.getBigDecimal("bmvalue"), 100, 2)
                : BigDecimalUtil.toBigDecimal(risk.getBigDecimal("bmvalue"));
        // Rounded half up to 4 places, then trailing zeros stripped: 0.123456 shows as 0.1235 and
        // 2.50000 as 2.5. The comparison below uses the unrounded value.
        String text = value.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        // Strictly greater, so a value equal to the threshold is not a risk. For example, 0.2
        // against 0.15 is a risk, and the level then comes from risklevel.id.
        boolean isRisk = value.compareTo(threshold) > 0;
        result.set("result", text);
        result.set("rlevel", isRisk ? risk.getLong("risklevel.id") : NON_RISK_LEVEL);
        result.set("riskdesc", String.format(isRisk
                ? ResManager.loadKDString("指标值%1$s超过阈值%2$s", "RiskCalculateServiceCalHelper_2", "taxc-tctrc-business")
                : ResManager.loadKDString("指标值%1$s未超过阈值%2$s", "RiskCalculateServiceCalHelper_3", "taxc-tctrc-business"),
                text, threshold.stripTrailingZeros().toPlainString()));
    }

    /**
     * 规则型：每条规则的条件都成立（exist 为空或 1）或不成立（其他 exist）时为风险，并留下结果记录；
     * 抽样型的规则按数据源的行判定（见 sample），记录带上抽中的行
     */
    private static void judgeRules(DynamicObject risk, long orgId, Map<String, Date> period, DynamicObject result, List<DynamicObject> records) {
        DynamicObjectCollection rules = risk.getDynamicObjectCollection("ruleentity");
        // A rule-type risk without rules throws, which calculate records as a calculation error.
        if (rules.isEmpty()) {
            throw new IllegalStateException(ResManager.loadKDString("风险未配置规则", "RiskCalculateServiceCalHelper_4", "taxc-tctrc-business"));
        }
        // Starts true and is ANDed with each rule's hit, so the risk holds only when every rule
        // hits.
        boolean isRisk = true;
        boolean sampling = RiskTypeEnum.SAMPLING.getKey().equals(risk.getString("risktype"));
        List<Map<String, Object>> summary = new ArrayList<>();
        for (DynamicObject rule : rules) {
            String jsonTag = rule.getString("json_tag");
            // An empty json_tag gives no conditions, so a non-sampling rule with no conditions
            // holds.
            List<FilterElement> conditions = StringUtil.isEmpty(jsonTag) ? Collections.emptyList()
                    : SerializationUtils.fromJsonStringToList(jsonTag, FilterElement.class);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORDS);
            boolean holds = true;
            if (sampling) {
                holds = sample(rule.getString("fieldid"), conditions, orgId, record.getDynamicObjectCollection("entryentity"));
            } else {
                // All conditions must hold, and each one is evaluated even after an earlier one
                // fails.
                for (FilterElement condition : conditions) {
                    holds &= holds(condition, orgId, period);
                }
            }
            String exist = rule.getString("exist");
            // exist "1" or empty wants the conditions to hold; any other exist wants them not to.
            // For example, with exist "0" and a condition lacking data, holds is false, so the
            // rule hits.
            boolean hit = holds == ("1".equals(exist) || StringUtil.isEmpty(exist));
            isRisk &= hit;
            // One summary item per rule, holding its title and hit, is stored as the result's
            // JSON.
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put("title", rule.getString("title"));
            item.put("hit", hit);
            summary.add(item);
            // Each record copies these rule fields and is kept whether or not the rule hit.
            for (String key : new String[]{"fieldid", "json_tag", "exist", "title", "text"}) {
                record.set(key, rule.get(key));
            }
            records.add(record);
        }
        // Rule risks leave result empty; their outcome is in json.
        result.set("result", null);
        result.set("json", SerializationUtils.toJsonString(summary));
        result.set("rlevel", isRisk ? risk.getLong("risklevel.id") : NON_RISK_LEVEL);
        result.set("riskdesc", isRisk
                ? ResManager.loadKDString("符合风险规则", "RiskCalculateServiceCalHelper_5", "taxc-tctrc-business")
                : ResManager.loadKDString("不符合风险规则", "RiskCalculateServiceCalHelper_6", "taxc-tctrc-business"));
    }

    /**
     * 抽样型规则：fieldid 所指数据源实体中运行组织（实体有 org 字段时）满足全部条件的行（条件的要素为数据源字段行），
     * 每行按 fieldid 的字段写入记录分录（index 为行 id，key/value 为字段名与值）；返回是否抽到行
     */
    private static boolean sample(String fieldId, List<FilterElement> conditions, long orgId, DynamicObjectCollection entries) {
        List<Long> fieldIds = new ArrayList<>();
        // fieldid is a comma list of data source field entry ids, so "12, 34" gives 12 and 34; a
        // non-number throws.
        for (String id : StringUtil.isEmpty(fieldId) ? new String[0] : fieldId.split(",")) {
            fieldIds.add(Long.parseLong(id.trim()));
        }
        DynamicObject source = fieldIds.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(DATASOURCE,
                "name,subname,ischild,entryentity.fieldname", new QFilter[]{new QFilter("entryentity.id", "in", fieldIds)});
        // No field ids, or no matching data source, means nothing is sampled.
        if (source == null) {
            return false;
        }
        // subname is queried when ischild is "false" and subname is set; otherwise name is
        // queried.
        String entity = "false".equals(source.getString("ischild")) && StringUtil.isNotEmpty(source.getString("subname"))
                ? source.getString("subname") : source.getString("name");
        // Maps each field entry id to its field name; conditions and the written entries look
        // names up here.
        Map<Long, String> fields = new HashMap<>(16);
        for (DynamicObject field : source.getDynamicObjectCollection("entryentity")) {
            fields.put(field.getLong("id"), field.getString("fieldname"));
        }
        // The org filter is added only when the entity has an org property; otherwise all rows are
        // read.
        QFilter[] filters = EntityMetadataCache.getDataEntityType(entity).getProperty("org") == null ? new QFilter[0]
                : new QFilter[]{new QFilter("org", "=", orgId)};
        boolean sampled = false;
        // Selects id plus each field name once; the LinkedHashSet drops repeated names and keeps
        // their order.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + String.join(",", new LinkedHashSet<>(fields.values())), filters)) {
            boolean meets = true;
            for (FilterElement condition : conditions) {
                FilterElement.ContrastValue contrast = condition.getContrastValue();
                // The right side is another field of the same row when the contrast names an
                // element, and the literal value otherwise.
                String right = isElement(contrast.getElement()) ? row.getString(fieldName(fields, contrast.getElement())) : contrast.getValue();
                meets &= compare(row.getString(fieldName(fields, condition.getElement())), right, condition.getOperator());
            }
            // A row that meets every condition (every row, when there are none) adds one entry per
            // field id, so 2 field ids and 3 rows give 6 entries.
            if (meets) {
                sampled = true;
                for (Long id : fieldIds) {
                    DynamicObject entry = entries.addNew();
                    entry.set("index", row.getString("id"));
                    entry.set("key", fields.get(id));
                    entry.set("value", row.getString(fields.get(id)));
                }
            }
        }
        return sampled;
    }

    /**
     * Throws when a condition refers to a field that is not in this data source.
     */
    private static String fieldName(Map<Long, String> fields, FilterElement.Element element) {
        String name = fields.get(Long.parseLong(element.getId()));
        if (name == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据源中没有字段%s", "RiskCalculateServiceCalHelper_7",
                    "taxc-tctrc-business"), element.getId()));
        }
        return name;
    }

    /** 两值均为数字时按数值比较，否则按文本比较；有空值时不成立 */
    private static boolean compare(String left, String right, String operator) {
        // An empty or null value on either side never matches.
        if (StringUtil.isEmpty(left) || StringUtil.isEmpty(right)) {
            return false;
        }
        try {
            // Compared as numbers when both parse, so "10" > "9". If either fails to parse,
            // String.compareTo is used instead: "10" against "9a" compares "1" with "9", so "10"
            // is smaller.
            return matches(new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim())), operator);
        } catch (NumberFormatException e) {
            return matches(left.compareTo(right), operator);
        }
    }

    private static boolean isElement(FilterElement.Element element) {
        // A null, empty or "undefined" id means the contrast is a literal value.
        return element != null && StringUtil.isNotEmpty(element.getId()) && !"undefined".equalsIgnoreCase(element.getId());
    }

    private static boolean holds(FilterElement condition, long orgId, Map<String, Date> period) {
        BigDecimal left = elementValueById(orgId, condition.getElement(), period);
        FilterElement.ContrastValue contrast = condition.getContrastValue();
        BigDecimal right;
        if (isElement(contrast.getElement())) {
            right = elementValueById(orgId, contrast.getElement(), period);
        } else {
            // A literal must be numeric here; otherwise a NumberFormatException ends the
            // calculation as an error.
            right = StringUtil.isEmpty(contrast.getValue()) ? null : new BigDecimal(contrast.getValue().trim());
        }
        // A missing value on either side makes the condition false.
        if (left == null || right == null) {
            return false;
        }
        return matches(left.compareTo(right), condition.getOperator());
    }

    private static boolean matches(int c, String operator) {
        // Maps the sign of compareTo to the operator; an unknown operator throws.
        switch (operator) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            default:
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("未知的运算符%s", "RiskCalculateServiceCalHelper_8",
                        "taxc-tctrc-business"), operator));
        }
    }

    private static BigDecimal elementValueById(long orgId, FilterElement.Element element, Map<String, Date> period) {
        // Element ids refer to tdm_element_info rows, whose number is used to read the value.
        DynamicObject define = BusinessDataServiceHelper.loadSingle(Long.parseLong(element.getId()), "tdm_element_info");
        if (define == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("要素%s不存在", "RiskCalculateServiceCalHelper_9",
                    "taxc-tctrc-business"), element.getId()));
        }
        return elementValue(orgId, define.getString("number"), period);
    }

    /** 组织、期间的要素结果值（usetype 0，取最早运行的一条）；无数据、空值或分母为零时为 null */
    private static BigDecimal elementValue(long orgId, String number, Map<String, Date> period) {
        // An empty field, a zero denominator, a blank value or no row all give null, which callers
        // treat as no data.
        DynamicObject row = CalUtils.queryElementResult(orgId, number, period.get(CalUtils.START_DATE), period.get(CalUtils.END_DATE));
        if (row == null || "true".equals(row.getString("isemptyfield")) || "true".equals(row.getString("isdenominatorzero"))
                || StringUtil.isEmpty(row.getString("value"))) {
            return null;
        }
        // Trimmed before parsing; non-numeric text throws NumberFormatException.
        return new BigDecimal(row.getString("value").trim());
    }
}
