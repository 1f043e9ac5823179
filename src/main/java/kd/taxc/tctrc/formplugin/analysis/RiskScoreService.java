package kd.taxc.tctrc.formplugin.analysis;

/**
 * 风险分析计分策略
 */
public interface RiskScoreService {
}
