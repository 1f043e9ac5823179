/*
 * Lists the rows of the loss checkup table with their Chinese captions, and each ordinal is the
 * row index. The row indexes in SybRowDataMatchEnum depend on this order, so reordering the
 * constants would put profit lines into the wrong rows.
 */
package kd.taxc.tctrc.common.checkup;

/**
 * 亏损健康体检表的行，按表中顺序；0、3、6 行为其下各行的小计
 */
public enum SybEnum {
    INCOME_TOTAL("收入合计"),
    OPERATING_INCOME("营业收入"),
    NON_OPERATING_INCOME("营业外收入"),
    COST_TOTAL("成本合计"),
    OPERATING_COST("营业成本"),
    NON_OPERATING_EXPENSE("营业外支出"),
    PERIOD_EXPENSE("期间费用"),
    SELLING_EXPENSE("销售费用"),
    MANAGEMENT_EXPENSE("管理费用"),
    RESEARCH_EXPENSE("研发费用"),
    FINANCIAL_EXPENSE("财务费用"),
    INVESTMENT_INCOME("投资收益"),
    TOTAL_PROFIT("利润总额"),
    INCOME_TAX_EXPENSE("所得税费用"),
    NET_PROFIT("净利润");

    private final String name;

    SybEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
