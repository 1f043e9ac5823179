/*
 * Each constant ties one SybEnum row index to a report item caption and a match mode. matchData
 * first keeps the profit lines whose sbbid is among the given report ids, then tests their Chinese
 * report item name. The subtotal rows 0, 3 and 6 have no constant.
 */
package kd.taxc.tctrc.common.checkup;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 利润表行与亏损体检表行的对应规则：报表项目名称包含（或等于）该项目的行计入该行
 */
public enum SybRowDataMatchEnum {
    OPERATING_INCOME(1, false, "营业收入"),
    NON_OPERATING_INCOME(2, false, "营业外收入"),
    OPERATING_COST(4, false, "营业成本"),
    NON_OPERATING_EXPENSE(5, false, "营业外支出"),
    SELLING_EXPENSE(7, true, "销售费用"),
    MANAGEMENT_EXPENSE(8, true, "管理费用"),
    RESEARCH_EXPENSE(9, true, "研发费用"),
    FINANCIAL_EXPENSE(10, true, "财务费用"),
    INVESTMENT_INCOME(11, false, "投资收益"),
    TOTAL_PROFIT(12, false, "利润总额"),
    INCOME_TAX_EXPENSE(13, false, "所得税费用"),
    NET_PROFIT(14, false, "净利润");

    private final int rowIndex;
    /**
     * true means the caption must equal the name exactly. false means the name only has to contain
     * the caption.
     */
    private final boolean equals;
    private final String item;

    SybRowDataMatchEnum(int rowIndex, boolean equals, String item) {
        this.rowIndex = rowIndex;
        this.equals = equals;
        this.item = item;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** 属于给定利润表（sbbid）且项目名称符合本行规则的利润表行 */
    public List<DynamicObject> matchData(List<DynamicObject> lines, List<String> sbbIds) {
        return lines.stream().filter(p -> sbbIds.contains(p.getString("sbbid"))).filter(p -> {
            String name = p.getString("reportitem.name.zh_CN");
            // In contains mode, a name holding 营业收入 anywhere matches OPERATING_INCOME, while the
            // four expense rows need an exact name.
            return equals ? item.equals(name) : name.contains(item);
        }).collect(Collectors.toList());
    }
}
