/*
 * Static helpers for risk list form plugins: they turn calculation timing codes and period offsets
 * into localized display text while data is packaged, set up the common filter panel, turn cached
 * label and risk type choices into query filters, replace the organization filter, build the
 * parameters for opening a run result page, and format the result column. Three methods share the
 * page cache keys "labelId" and "risktype" as JSON lists: setRiskPageCache writes them at search
 * time, setCommonFilterColumn reads the labels back as defaults, and setRunListLabelFilter turns
 * both into QFilters.
 */
package kd.taxc.tctrc.formplugin.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.RiskResultEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.BaseDataUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 风险列表公共服务
 */

public class RiskListService {

    /**
     * 机构
     */
    private static final String RUN_ORG = "runorg";
    /**
     * 数值格式化
     */
    private static DecimalFormat format = new DecimalFormat("#,##0.0000");
    /**
     * 设置风险计算时间显示值
     * @param event
     * @param calType
     * @param month
     * @param day
     */

    public static void setRiskListCalType(PackageDataEvent event, String calType, String month, String day) {
        //月度
        if(TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)&& StringUtils.isNotEmpty(day)){
            // Monthly timing needs only the day, e.g. day "15" fills the single placeholder with
            // 15; if the needed values are empty or the type matches no branch, the event's format
            // value is left untouched.
            event.setFormatValue(String.format(ResManager.loadKDString("月度%s号","RiskListService_0",
                    "taxc-tctrc-formplugin"), day));

        //季度
        }else if(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)&& StringUtils.isNotEmpty(day)
                && StringUtils.isNotEmpty(month)){
            // Quarterly, yearly and half-yearly timing need both values: %1$s is the month within
            // the period and %2$s is the day.
            event.setFormatValue(String.format(ResManager.loadKDString("季度第%1$s个月%2$s号","RiskListService_2",
                    "taxc-tctrc-formplugin"), month,day));
        //年度
        }else if(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)&& StringUtils.isNotEmpty(day)
                && StringUtils.isNotEmpty(month)){
            event.setFormatValue(String.format(ResManager.loadKDString("年度第%1$s个月%2$s号","RiskListService_4",
                    "taxc-tctrc-formplugin"), month,day));
        //半年度
        }else if(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)&& StringUtils.isNotEmpty(day)
               && StringUtils.isNotEmpty(month)){
            event.setFormatValue(String.format(ResManager.loadKDString("半年度第%1$s个月%2$s号","RiskListService_5",
                    "taxc-tctrc-formplugin"), month,day));
        }
    }

    /**
     * 设置公共过滤条件项
     * @param args
     * @param pageCache
     * @param view
     */
    public static void setCommonFilterColumn(FilterContainerInitArgs args, IPageCache pageCache, IFormView view) {
        // 设置公共过滤条件项--标签
        CommonFilterColumn commonFilterColumn = new CommonFilterColumn("risk.labelid.number");
        // The column is added before it is configured; the later setters change the same object
        // that was added.
        args.addFilterColumn(commonFilterColumn);
        commonFilterColumn.setMulti(true);
        commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("标签", "RiskListService_6", "taxc-tctrc-formplugin")));
        // The label ids cached by setRiskPageCache at the last search become the default
        // selection, so the panel reopens with them.
        String labelId = pageCache.get("labelId");
        if (StringUtils.isNotEmpty(labelId)){
            List<String> labelIdList = SerializationUtils.fromJsonStringToList(labelId, String.class);
            // A list whose first entry is an empty string counts as no label selection.
            if (CollectionUtils.isNotEmpty(labelIdList) && !"".equals(labelIdList.get(0))) {
                commonFilterColumn.setDefaultValues(labelIdList.toArray());
            }
        }
        // 默认当前公司
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn:commonFilters){
            String fieldName = filterColumn.getFieldName();
            // Each common filter column on an organization field, matched by the "runorg." prefix,
            // defaults to the organization BaseDataUtil picks for this view.
            if (fieldName.startsWith("runorg.")) {
                filterColumn.setDefaultValue(BaseDataUtil.getDefaultOrg(view));
            }
        }
        //筛选标签需要单独处理
        commonFilterColumn.setEntityField(false);
    }

    /**
     * 缓存默认筛选条件到缓存
     * @param args
     * @param pageCache
     */
    public static void setRiskPageCache(FilterContainerSearchClickArgs args,IPageCache pageCache){
        // Only the first entry of the FieldName list is compared, and the matching Value list is
        // cached as JSON for later reads by the other filter methods.
        if (null != args.getCurrentCommonFilter()) {
            List<Object> list = (List)args.getCurrentCommonFilter().get("FieldName");
            if("risk.labelid.number".equals(list.get(0))){
                List<Object> labelId = (List)args.getCurrentCommonFilter().get("Value");
                pageCache.put("labelId", SerializationUtils.toJsonString(labelId));
            }
            // Risk type choices are cached so setRunListLabelFilter can tell whether the user
            // narrowed the type.
            if("risk.risktype".equals(list.get(0))){
                List<Object> risktype = (List)args.getCurrentCommonFilter().get("Value");
                pageCache.put("risktype", SerializationUtils.toJsonString(risktype));
            }
        }
    }

    /**
     * 设置标签筛选条件
     * @param qFilters 筛选器
     * @param pageCache 前端缓存
     */
    public static void setRunListLabelFilter(List<QFilter> qFilters, IPageCache pageCache){//设置标签筛选条件
        // Filters are added only when labels were chosen; with no cached labels the query list is
        // left unchanged.
        String labelId = pageCache.get("labelId");
        if (StringUtils.isNotEmpty(labelId)){
            List<String> labelIdList = SerializationUtils.fromJsonStringToList(labelId, String.class);
            if (null != labelIdList && labelIdList.size()>0 && !"".equals(labelIdList.get(0))) {
                List<String> riskTypeList=null;
                // A missing risktype cache entry is treated the same as an empty list.
                if (null != pageCache.get("risktype")) {
                     riskTypeList = SerializationUtils.fromJsonStringToList(pageCache.get("risktype"), String.class);
                } else {
                     riskTypeList= new ArrayList<>();
                }
                // With no risk type chosen, an explicit filter on types 1, 2 and 3 is added; when
                // a type was chosen, this method adds no type filter.
                if (riskTypeList.isEmpty() ||"".equals(riskTypeList.get(0))) {//风险类型为空，查询所有风险类型
                    riskTypeList.add("1");
                    riskTypeList.add("2");
                    riskTypeList.add("3");
                    qFilters.add(new QFilter("risk.risktype","in",riskTypeList));
                }
                // Label ids are cached as strings and parsed to Long for the query; a non-numeric
                // id makes Long.parseLong throw NumberFormatException.
                qFilters.add(new QFilter("risk.labelentity.labelid", "in", labelIdList.stream().map(v->Long.parseLong(v)).collect(Collectors.toList())));
            }
        }
    }

    /**
     * 机构过滤值处理
     * @param qFilterList
     * @param orgId
     */
    public static void replaceOrgFilter(List<QFilter> qFilterList, Object orgId){
        // A null orgId leaves the list as it is; otherwise every existing filter on "runorg" is
        // removed first so only the new one applies.
        if(orgId!=null){
            qFilterList.removeIf(qFilter -> RUN_ORG.equals(qFilter.getProperty()));
            if( orgId instanceof List){
                // A List value keeps the rows of any of its organizations.
                qFilterList.add(new QFilter(RUN_ORG,"in",orgId));
            }else if( orgId instanceof String){
                // The string "all" drops the organization restriction entirely; any other string
                // must parse as a long id, e.g. "1001" becomes runorg = 1001L.
                if (!"all".equals(orgId)){
                    qFilterList.add(new QFilter(RUN_ORG,"=",Long.parseLong(String.valueOf(orgId))));
                }
            }else{
                // Other types, such as a Long, are converted through their string form, so a value
                // that is not a number throws.
                qFilterList.add(new QFilter(RUN_ORG,"=",Long.parseLong(String.valueOf(orgId))));
            }
        }
    }
    /**
     * 设置风险计算偏移期间显示值
     * @param event
     * @param calType
     * @param deviatedcount
     */
    public static void setRiskCalulationDeviation(PackageDataEvent event, String calType, String deviatedcount) {

        // A missing offset or calculation type leaves the display value unchanged.
        if(EmptyCheckUtils.isEmpty(deviatedcount)){
            return;
        }
        if(EmptyCheckUtils.isEmpty(calType)){
            return;
        }
        // Offset "0" means the current period; otherwise TimeDeviatedEnum decides whether this
        // offset for this type lands on the same period last year, and an offset that is not an
        // integer makes Integer.parseInt throw.
        if("0".equalsIgnoreCase(deviatedcount)){
            event.setFormatValue(ResManager.loadKDString("本期","RiskListService_7",
                    "taxc-tctrc-formplugin"));

        }else if(TimeDeviatedEnum.checkIsYearOnYear(calType,Integer.parseInt(deviatedcount))){
            event.setFormatValue(ResManager.loadKDString("上年同期","RiskListService_8",
                    "taxc-tctrc-formplugin"));
        }else{
            // Any other offset shows as a count of periods back, e.g. "2" fills the placeholder
            // with 2.
            String format=ResManager.loadKDString("前%1$s期","RiskListService_9",
                    "taxc-tctrc-formplugin");
            event.setFormatValue(String.format(format,deviatedcount));

        }


    }

    /**
     * 根据执行结果的主键id来显示运行分页面
     * @return 表单显示参数，查不到执行结果时为null
     */
    public static FormShowParameter showRiskRunResult(Long primaryKeyValue){
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        QFilter filter = new QFilter("id", "=", primaryKeyValue);
        // One result row is read by id, with the risk's type, id and name and the run organization
        // id.
        DynamicObject result = QueryServiceHelper.queryOne("tctrc_risk_run_result",
                "risk.risktype,risk.id,runorg.id,risk.name", new QFilter[]{filter});
        // No row for this id gives null; otherwise the form id is looked up from RiskResultEnum by
        // risk type and is empty when the type has no mapping.
        if (result == null) {
            return null;
        }
        // 判断风险维度
        String risktype = result.getString("risk.risktype");
        // 根据风险维度设置不同的动态表单
        param.setFormId(EmptyCheckUtils.isNotEmpty(RiskResultEnum.getFormIdByKey(risktype)) ?
                RiskResultEnum.getFormIdByKey(risktype) : StringUtils.EMPTY);
        customParams.put("resultid", primaryKeyValue);
        Long numberId = result.getLong("risk.id");
        String orgid = result.getString("runorg.id");
        String riskname = result.getString("risk.name");
        // The opened form receives the result id, the current user id as a string, the risk id
        // under "number", datasource "0", the organization id and the risk name.
        String userId = RequestContext.get().getUserId();
        customParams.put("user", String.valueOf(userId));
        customParams.put("number", numberId);
        customParams.put("datasource", "0");
        customParams.put("orgid", orgid);
        customParams.put("riskname", riskname);
        param.setCustomParams(customParams);
        // The result page opens in a new main tab.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /**
     * 设置结果值
     * @param rowData
     */
    public static void setResultCol(DynamicObject rowData) {
        //结果
        if (!RiskTypeEnum.NUMBER.getKey().equals(rowData.getString("risk.risktype"))) {
            // Only the numeric risk type shows a value; every other type shows "-".
            rowData.set("result", "-");
        } else {
            // A stored text of "null" is shown as the localized "no data" text.
            if ("null".equals(rowData.getString("result"))) {
                rowData.set("result", ResManager.loadKDString("无数据", "RiskListService_10",
                        "taxc-tctrc-formplugin"));
            } else {
                // Numeric text is read again as BigDecimal and formatted by StringUtil;
                // non-numeric text is kept as it is.
                if (NumberUtils.isNumber(rowData.getString("result"))) {
                    BigDecimal result = rowData.getBigDecimal("result");
                    rowData.set("result", StringUtil.formatValue(result.toString()));
                }
            }
        }
    }
}
