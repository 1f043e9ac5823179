/*
 * An immutable result row for one organization's risk score: the name, the count of risk results
 * and the score are fixed in the constructor and only read afterwards, and none of them is
 * checked, so score may be null.
 */
package kd.taxc.tctrc.common.entity.risk;

import java.math.BigDecimal;

/**
 * 一个组织的风险计分：组织、风险结果数与分数
 */
public class RiskScoreInfoBean {
    private final String orgName;
    private final int riskCount;
    private final BigDecimal score;

    public RiskScoreInfoBean(String orgName, int riskCount, BigDecimal score) {
        this.orgName = orgName;
        this.riskCount = riskCount;
        this.score = score;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getRiskCount() {
        return riskCount;
    }

    public BigDecimal getScore() {
        return score;
    }
}
