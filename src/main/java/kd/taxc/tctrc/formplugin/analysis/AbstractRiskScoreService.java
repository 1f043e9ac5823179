/*
 * Base for risk score strategies that gather scored risk run results for the query conditions set
 * on a parent form. commonHander reads the parent model's dates, dimension and selections, and
 * narrows the organisations to those the user may see. It then builds one filter on
 * tctrc_risk_run_result by period, organisation, risk level and the risks in the analysis scheme
 * for the end date. The query rows, grouped organisations and risk percentages go to
 * RiskScoreViewUtils, whose beans are appended to the caller's list. A parent view is required,
 * and getQFilter throws if there is none.
 */
package kd.taxc.tctrc.formplugin.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;
import kd.taxc.tctrc.common.enums.RiskScoreEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.RiskScoreViewUtils;

/**
 * @Description 风险分析计分策略抽象类
 */
public abstract class AbstractRiskScoreService implements RiskScoreService {

    protected static final String TCTRC_RISK_RUN_RESULT = "tctrc_risk_run_result";
    protected static final String TCTRC_RISK_LEVEL = "tctrc_risk_level";

    /**
     * Builds an in filter on queryField from the distinct ids in the parent's multi-select field
     * modelFlag. It returns null when nothing is selected, so callers must handle a missing
     * filter.
     */
    protected QFilter doGetBaseDataQFilter(IFormView view, String modelFlag, String queryField) {
        DynamicObjectCollection areas = (DynamicObjectCollection) (view.getParentView().getModel().getValue(modelFlag));
        return EmptyCheckUtils.isEmpty(areas) ? null : new QFilter(queryField, QCP.in, areas.stream().map(v -> v.getDynamicObject("fbasedataid").get("id")).distinct().collect(Collectors.toList()));
    }

    protected QFilter getQFilter(IFormView view, int offset) {
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            throw new KDBizException(ResManager.loadKDString("不存在父页面。", "AbstractRiskScoreService_0", "taxc-tctrc-formplugin", new Object[0]));
        }
        Object startdate = parentView.getModel().getValue("startdate");
        Object enddate = parentView.getModel().getValue("enddate");
        if (EmptyCheckUtils.isEmpty(startdate) || EmptyCheckUtils.isEmpty(enddate)) {
            throw new KDBizException(ResManager.loadKDString("查询范围时间不正确。", "AbstractRiskScoreService_1", "taxc-tctrc-formplugin", new Object[0]));
        }
        // The period is widened to whole months and moved by offset years. A start mid-month
        // becomes the first of its month and an end mid-month the last of its month, so offset 0
        // covers the selected months and offset -1 the same months a year earlier.
        QFilter qFilter = new QFilter("enddate", ">=", DateUtils.addYear(DateUtils.getFirstDateOfMonth((Date) startdate), offset));
        QFilter endFilter = new QFilter("enddate", "<=", DateUtils.addYear(DateUtils.getLastDateOfMonth2((Date) enddate), offset));
        qFilter.and(endFilter);
        return qFilter;
    }

    protected void commonHander(IFormView view, List<RiskScoreInfoBean> list) {
        // Called before any other parent-model access, so a missing parent view surfaces as the
        // business exception rather than a null dereference.
        QFilter qFilter = getQFilter(view, 0);
        String dimension = (String) view.getParentView().getModel().getValue("dimension");
        QFilter filter = doGetBaseDataQFilter(view, RiskScoreEnum.getEnumByCode(dimension).getMetaId(), RiskScoreEnum.getEnumByCode(dimension).getQueryField());
        // Dimension 1 looks up all permitted tax organisations, while other dimensions restrict
        // them by the selected base data.
        DynamicObjectCollection orgs = OrgUtils.getTaxOrgListHasPermission("1".equals(dimension) ? null :filter);
        DynamicObjectCollection  orgcolls = (DynamicObjectCollection) (view.getParentView().getModel().getValue("org"));
        if(EmptyCheckUtils.isEmpty(orgs)){
            return;
        }
        List<Long> orgsList = orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
        // For dimension 1 with organisations picked, the picks are expanded to their children and
        // kept only where permitted, in the expanded order. For example, permitted 1,2,3 and a
        // pick of 1 expanding to 1,4,2 gives 1,2.
        if ("1".equals(dimension) && EmptyCheckUtils.isNotEmpty(orgcolls)){
            List<Long> selectedorgs = orgcolls.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            List<Long> selectedallorgs = OrgUtils.getChildrenIds(selectedorgs);
            orgsList = selectedallorgs.stream().filter(orgsList::contains).collect(Collectors.toList());
        }

        qFilter.and(new QFilter("runorg", QCP.in, orgsList));
        Date enddate = (Date) view.getParentView().getModel().getValue("enddate");
        // 风险比例
        Map<Long, BigDecimal> percentMap = RiskScoreViewUtils.getAnalysisSchemePercent(enddate);
        Set<Long> ids = percentMap.keySet();
        List<Long> rlevelIds = new ArrayList<>(16);
        Map<String, Object> rlevelMap = this.getRlevelIds();
        // An overriding subclass may return null here, which leaves the level list empty.
        if (rlevelMap != null) {
            rlevelIds = (List<Long>)rlevelMap.get("rlevelIds");
        }

        qFilter.and(new QFilter("rlevel.id", QCP.in, rlevelIds));
        qFilter.and(new QFilter("risk.id", QCP.in, ids));
        DynamicObjectCollection results = QueryServiceHelper.query(TCTRC_RISK_RUN_RESULT, "id,runorg,startdate,enddate,rlevel,riskscore,risk", new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> orgmainMap = orgs.stream().collect(Collectors.groupingBy((s) -> s.getLong("orgid")));

        list.addAll(RiskScoreViewUtils.getRiskScoreInfoList(results, orgmainMap, percentMap));
    }

    /**
     * Returns the ids of the risk levels fetched with the flag true under rlevelIds, and an
     * id-to-name map under rlevelIdVlue. Both are empty when no levels come back.
     */
    protected Map<String, Object> getRlevelIds() {
        DynamicObjectCollection rlevelCollection = RiskScoreViewUtils.getRiskLevelList(Boolean.TRUE.toString());
        List<Long> rlevelIds = new ArrayList<>(16);
        Map<String, Object> mapKey = new HashMap<>(16);
        Map<Long, String> mapValue = new HashMap<>(16);
        if (rlevelCollection != null) {
            for (DynamicObject dynamicObject : rlevelCollection) {
                rlevelIds.add(dynamicObject.getLong("id"));
                mapValue.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
        }
        mapKey.put("rlevelIds", rlevelIds);
        mapKey.put("rlevelIdVlue", mapValue);
        return mapKey;
    }
}
