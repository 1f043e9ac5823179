/*
 * Splits a formula into an ordered list of Formula items. Text before each CalUtils.ELEMENT match
 * becomes an operator item, the match becomes an element item, and the trailing text comes last.
 * fillValue then gives each element item the stored result for the risk result's org and period.
 */
package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 要素的计算过程：公式拆成要素与运算符，要素取风险结果期间的取数结果
 */
public class RiskCalSerivce {
    private RiskCalSerivce() {
    }

    /** 底册要素没有计算过程，返回空列表；要素名称取自 ele2EleInfoMap（按编码），没有时为编码 */
    public static List<Formula> queryFormulaByeElement(DynamicObject riskResult, DynamicObject element, Map<String, DynamicObject> ele2EleInfoMap) {
        List<Formula> formulas = new ArrayList<>();
        String formula = element.getString("formula");
        // An empty formula is treated like a bottom element.
        if (element.getBoolean("bottom") || StringUtil.isEmpty(formula)) {
            return formulas;
        }
        Matcher m = CalUtils.ELEMENT.matcher(formula);
        int last = 0;
        while (m.find()) {
            addOperator(formulas, formula.substring(last, m.start()));
            // Group 1 of the match is the element code, which is trimmed before the name lookup.
            String code = m.group(1).trim();
            DynamicObject info = ele2EleInfoMap.get(code);
            Formula part = new Formula("1", info == null ? code : info.getString("name"));
            part.setCode(code);
            fillValue(part, riskResult);
            formulas.add(part);
            last = m.end();
        }
        // The text after the last element becomes a final operator item. When nothing matches,
        // that is the whole formula.
        addOperator(formulas, formula.substring(last));
        return formulas;
    }

    private static void addOperator(List<Formula> formulas, String text) {
        if (StringUtil.isNotEmpty(text)) {
            formulas.add(new Formula("0", text.trim()));
        }
    }

    /** 风险结果组织、期间的要素取数（usetype 0）；没有时为空值 */
    private static void fillValue(Formula part, DynamicObject riskResult) {
        Date startDate = riskResult.getDate("startdate");
        // The query period runs from the result's start date to the last day of the month that
        // holds its end date.
        DynamicObject row = CalUtils.queryElementResult(riskResult.getLong("runorg.id"), part.getCode(), startDate,
                DateUtils.getLastDateOfMonth(riskResult.getDate("enddate")));
        part.setStartDate(startDate);
        if (row == null) {
            // A missing result is marked as empty, with a non-zero denominator and the literal
            // text "null".
            part.setValue("null");
            part.setIsEmptyField("true");
            part.setIsDenominatorZero("false");
        } else {
            part.setValue(row.getString("value"));
            part.setIsEmptyField(row.getString("isemptyfield"));
            part.setIsDenominatorZero(row.getString("isdenominatorzero"));
        }
    }
}
