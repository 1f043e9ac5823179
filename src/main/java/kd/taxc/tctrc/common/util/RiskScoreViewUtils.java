/*
 * Computes per-organisation risk scores for a view. getAnalysisSchemePercent reads each risk's
 * weight from the analysis scheme in force on a date. getRiskScoreInfoList groups risk result rows
 * by run organisation and sums their weighted scores into RiskScoreInfoBean objects.
 * getRiskLevelList lists risk levels by enable state on its own.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;

/**
 * 风险分析计分的数据
 */
public class RiskScoreViewUtils {
    /**
     * Divisor that turns a percent weight into a fraction.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 日期所在的启用分析方案（tctrc_analysis_scheme，生效最晚者）中各风险的比例（%） */
    public static Map<Long, BigDecimal> getAnalysisSchemePercent(Date date) {
        // Both bounds are inclusive, so a scheme whose start or end date equals date still
        // applies.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("startdate", "<=", date).and("enddate", ">=", date);
        DynamicObjectCollection rows = QueryServiceHelper.query("tctrc_analysis_scheme",
                "id,startdate,entryentity.risk as risk,entryentity.percent as percent", new QFilter[] {filter}, "startdate desc");
        Map<Long, BigDecimal> percents = new HashMap<>(16);
        if (rows.isEmpty()) {
            return percents;
        }
        // Each row is one scheme entry and the rows are sorted by startdate descending, so only
        // entries of the latest-starting scheme are kept and overlapping schemes never mix
        // weights.
        long schemeId = rows.get(0).getLong("id");
        for (DynamicObject row : rows) {
            // Risk 0 is an empty reference and is skipped; if a risk repeats in one scheme, the
            // percent read last wins.
            if (row.getLong("id") == schemeId && row.getLong("risk") != 0L) {
                percents.put(row.getLong("risk"), row.getBigDecimal("percent"));
            }
        }
        return percents;
    }

    /** 启用状态为 enable（"true"/"false"）的风险等级：id、name */
    public static DynamicObjectCollection getRiskLevelList(String enable) {
        // Boolean.valueOf treats anything except true, ignoring case, as false; the rows are
        // ordered by number.
        return QueryServiceHelper.query("tctrc_risk_level", "id,name",
                new QFilter[] {new QFilter("enable", "=", Boolean.valueOf(enable))}, "number");
    }

    /** 按运行组织汇总结果：结果数，分数为各结果的风险分乘其风险的比例之和 */
    public static List<RiskScoreInfoBean> getRiskScoreInfoList(DynamicObjectCollection results, Map<Long, List<DynamicObject>> orgMainMap,
                                                               Map<Long, BigDecimal> percentMap) {
        Map<Long, List<DynamicObject>> byOrg = new LinkedHashMap<>(16);
        for (DynamicObject result : results) {
            // The LinkedHashMap keeps organisations in the order of their first result.
            byOrg.computeIfAbsent(result.getLong("runorg"), k -> new ArrayList<>()).add(result);
        }
        List<RiskScoreInfoBean> beans = new ArrayList<>(byOrg.size());
        byOrg.forEach((orgId, orgResults) -> {
            BigDecimal score = BigDecimal.ZERO;
            for (DynamicObject result : orgResults) {
                BigDecimal riskScore = result.getBigDecimal("riskscore");
                BigDecimal percent = percentMap.get(result.getLong("risk"));
                if (riskScore != null && percent != null) {
                    // Each term is rounded to two places before it is added, e.g. risk score 85
                    // with percent 30 adds 85 × 30 / 100 = 25.50. A result with no score or no
                    // weight still counts in the result number but adds nothing to the score.
                    score = score.add(riskScore.multiply(percent).divide(HUNDRED, 2, RoundingMode.HALF_UP));
                }
            }
            List<DynamicObject> mains = orgMainMap.get(orgId);
            // The name comes from the organisation's first main row; an organisation missing from
            // orgMainMap gets a null name.
            String orgName = mains == null || mains.isEmpty() ? null : mains.get(0).getString("orgname");
            beans.add(new RiskScoreInfoBean(orgName, orgResults.size(), score));
        });
        return beans;
    }
}
