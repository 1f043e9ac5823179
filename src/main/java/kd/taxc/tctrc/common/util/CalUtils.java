/*
 * Supports risk calculation in two ways. getCalDate splits a date range into the whole periods of
 * a frequency. getElementNumbers, queryElementResult and calculate together turn a formula with
 * ${code} placeholders into a number: a caller lists the codes in the formula, fetches each
 * element's value for an organization and period, and passes the values to calculate. calculate
 * parses and evaluates the formula in one pass with a small recursive descent parser.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;

/**
 * 风险计算工具：计算期间的拆分与指标公式的求值（公式中的要素写作 ${编码}）
 */
public class CalUtils {
    public static final String START_DATE = "startdate";
    public static final String END_DATE = "enddate";
    /**
     * Group 1 is everything between ${ and the first }, so a code cannot contain }.
     */
    public static final Pattern ELEMENT = Pattern.compile("\\$\\{([^}]+)}");

    private CalUtils() {
    }

    /** 范围内按频率（缺省为月）完整落入的每个期间，各为 {startdate, enddate}（当天零点） */
    public static List<Map<String, Date>> getCalDate(String calType, Date startDate, Date endDate) {
        List<Map<String, Date>> result = new ArrayList<>();
        if (startDate == null || endDate == null) {
            return result;
        }
        TimeDeviatedEnum type = TimeDeviatedEnum.getByDeviatedType(calType);
        // The number of months per period comes from the frequency, or is one when the frequency
        // is unknown.
        int months = type == null ? 1 : type.getMonths();
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getFirstDateOfMonth(startDate));
        // Steps back to the first month of the period that holds startDate. For example, quarterly
        // with a start in month index 4 moves back 4 % 3 = 1 month to index 3.
        c.add(Calendar.MONTH, -(c.get(Calendar.MONTH) % months));
        Date first = DateUtils.getFirstDateOfMonth(startDate);
        while (true) {
            Date periodStart = c.getTime();
            // Adding the period's months and then stepping back one day gives the period's last
            // day; the day step is undone afterwards, so c is left at the next period's start.
            c.add(Calendar.MONTH, months);
            c.add(Calendar.DAY_OF_MONTH, -1);
            Date periodEnd = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, 1);
            // The first period that ends after endDate stops the loop, so a period only partly
            // inside the range at its end is left out.
            if (periodEnd.after(endDate)) {
                return result;
            }
            // The aligned first period may start before the start month, as in the quarterly
            // example, and is then skipped because it is only partly inside the range.
            if (!periodStart.before(first)) {
                Map<String, Date> period = new HashMap<>(2);
                period.put(START_DATE, periodStart);
                period.put(END_DATE, periodEnd);
                result.add(period);
            }
        }
    }

    /** 组织、期间的要素取数结果（usetype 0，取最早运行的一条：value、isemptyfield、isdenominatorzero），没有时为空 */
    public static DynamicObject queryElementResult(long orgId, String number, Date startDate, Date endDate) {
        // Rows are selected by usetype "0" and the exact period bounds, held in the fields
        // startdata and enddata.
        QFilter filter = new QFilter("org", "=", orgId).and("usetype", "=", "0").and("element", "=", number)
                .and("startdata", "=", startDate).and("enddata", "=", endDate);
        DynamicObjectCollection rows = QueryServiceHelper.query("tdm_element_result", "value,isemptyfield,isdenominatorzero",
                new QFilter[]{filter}, "runtime asc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 公式中出现的要素编码，按出现顺序去重 */
    public static Set<String> getElementNumbers(String formula) {
        Set<String> numbers = new LinkedHashSet<>();
        Matcher m = ELEMENT.matcher(formula == null ? "" : formula);
        while (m.find()) {
            // Codes are trimmed, and the set keeps first-seen order, so ${a}+${b}+${a} gives a, b.
            numbers.add(m.group(1).trim());
        }
        return numbers;
    }

    /** 四则运算求值；除数为零时返回 null */
    public static BigDecimal calculate(String formula, Map<String, BigDecimal> values) {
        Parser parser = new Parser(formula, values);
        BigDecimal value = parser.expression();
        // Anything left over after a full expression, such as a stray ), is rejected.
        if (parser.pos < parser.text.length()) {
            throw badFormula(formula);
        }
        // The parse runs to the end even after a zero divisor, so formula errors still throw; only
        // after that does a zero divisor turn the result into null.
        return parser.zeroDivisor ? null : value;
    }

    private static IllegalArgumentException badFormula(String formula) {
        return new IllegalArgumentException(String.format(ResManager.loadKDString("公式有误：%s", "CalUtils_0", "taxc-tctrc-common"), formula));
    }

    /**
     * Grammar: an expression is terms joined by + or -, a term is factors joined by * or /, and a
     * factor is a unary minus, a bracketed expression, a ${code} or an unsigned decimal. Both
     * binary levels work left to right, so 8-2-1 is 5 and 2+3*4 is 14.
     */
    private static final class Parser {
        private final String text;
        private final Map<String, BigDecimal> values;
        private int pos;
        private boolean zeroDivisor;

        Parser(String text, Map<String, BigDecimal> values) {
            // All whitespace is removed first, inside ${...} too, so the values map must use codes
            // without spaces.
            this.text = text.replaceAll("\\s+", "");
            this.values = values;
        }

        BigDecimal expression() {
            BigDecimal v = term();
            while (pos < text.length() && (peek() == '+' || peek() == '-')) {
                char op = text.charAt(pos++);
                BigDecimal r = term();
                v = op == '+' ? v.add(r) : v.subtract(r);
            }
            return v;
        }

        private BigDecimal term() {
            BigDecimal v = factor();
            while (pos < text.length() && (peek() == '*' || peek() == '/')) {
                char op = text.charAt(pos++);
                BigDecimal r = factor();
                // A zero divisor sets the flag and divides by one instead, so evaluation can go on
                // to the end.
                if (op == '/' && r.signum() == 0) {
                    zeroDivisor = true;
                    r = BigDecimal.ONE;
                }
                // Division keeps 16 significant digits (DECIMAL64), so 1/3 becomes
                // 0.3333333333333333.
                v = op == '*' ? v.multiply(r) : v.divide(r, MathContext.DECIMAL64);
            }
            return v;
        }

        private BigDecimal factor() {
            if (pos >= text.length()) {
                throw badFormula(text);
            }
            char ch = text.charAt(pos);
            // Unary minus binds to the following factor, so 2*-3 is -6 and --3 is 3.
            if (ch == '-') {
                pos++;
                return factor().negate();
            }
            if (ch == '(') {
                pos++;
                BigDecimal v = expression();
                expect(')');
                return v;
            }
            if (text.startsWith("${", pos)) {
                int close = text.indexOf('}', pos);
                String number = text.substring(pos + 2, close);
                pos = close + 1;
                BigDecimal v = values.get(number);
                // A code missing from the map is an error, not zero.
                if (v == null) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("要素%s没有取数结果", "CalUtils_1",
                            "taxc-tctrc-common"), number));
                }
                return v;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(peek()) || peek() == '.')) {
                pos++;
            }
            // Finding no digits where a factor must start, such as at an operator or at the end of
            // the text, is a formula error.
            if (start == pos) {
                throw badFormula(text);
            }
            return new BigDecimal(text.substring(start, pos));
        }

        private void expect(char ch) {
            if (pos >= text.length() || text.charAt(pos) != ch) {
                throw badFormula(text);
            }
            pos++;
        }

        private char peek() {
            return text.charAt(pos);
        }
    }
}
