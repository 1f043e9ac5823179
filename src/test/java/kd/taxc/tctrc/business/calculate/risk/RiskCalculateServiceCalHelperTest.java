/*
 * Drives RiskCalculateServiceCalHelper over seeded element results, risk definitions and run
 * lists, then reads the saved run results back by risk, org and period label. Each test starts
 * from seedRisks. seedBase resets the Store and writes orgs, risk levels and one monthly element
 * result per row, so formulas such as ${T} / ${I} resolve against those months.
 */
package kd.taxc.tctrc.business.calculate.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper.RunTypeEnum;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import standin.Host;
import standin.Store;

public class RiskCalculateServiceCalHelperTest {
    /** Seeds orgs 1 and 2, levels, and element results {org, element, month, value}. */
    private static void seedBase(Object[][] elements) {
        Store.reset();
        StringBuilder rows = new StringBuilder();
        for (Object[] e : elements) {
            String month = String.valueOf(e[2]);
            // The period end is the last day of the given month; for example, month 02 gives
            // 2025-02-28.
            String end = Host.date("2025-" + month + "-01").toInstant().atZone(java.time.ZoneId.systemDefault())
                    .toLocalDate().withDayOfMonth(1).plusMonths(1).minusDays(1).toString();
            // A comma goes before every row but the first, so the rows form a JSON array.
            rows.append(rows.length() == 0 ? "" : ",").append(String.format("{\"org\": %s, \"element\": \"%s\", \"usetype\": \"0\","
                    + " \"startdata\": \"2025-%s-01\", \"enddata\": \"%s\", \"value\": \"%s\", \"runtime\": \"2025-05-01\"}", e[0], e[1], month, end, e[3]));
        }
        Host.seed("{\"bos_org\": [{\"id\": 1, \"name\": \"North\"}, {\"id\": 2, \"name\": \"South\"}],"
                + "\"tctrc_risk_level\": [{\"id\": 1, \"name\": \"High\"}, {\"id\": 2, \"name\": \"Middle\"},"
                + " {\"id\": 4, \"name\": \"None\"}, {\"id\": 5, \"name\": \"Error\"}],"
                + "\"tdm_element_result\": [" + rows + "]}");
    }

    static List<DynamicObject> results() {
        return Store.all("tctrc_risk_run_result");
    }

    /**
     * Returns the first result for the risk, org and period label (such as 2025年01月), or null when
     * none matches.
     */
    static DynamicObject result(long risk, long org, String datestring) {
        return results().stream().filter(r -> r.getLong("risk.id") == risk && r.getLong("runorg.id") == org
                && datestring.equals(r.getString("datestring"))).findFirst().orElse(null);
    }

    /**
     * Runs the listed run lists as a manual calculation over the window and returns the error map
     * the helper fills.
     */
    static Map<String, List<String>> run(String start, String end, Long... runLists) {
        Map<String, List<String>> errors = new HashMap<>();
        RiskCalculateServiceCalHelper.riskRunListCalculate(Arrays.asList(runLists), Host.date(start), Host.date(end),
                RunTypeEnum.MANUAL_CALCULATION, errors, HandleEntityTypeEnum.MANUAL_CALCULATION);
        return errors;
    }

    @BeforeEach
    void seed() {
        seedRisks();
    }

    /** Element results of orgs 1 and 2 for 2025-01..03 and the risks 101 (over 0.03), 102 (over 3%), 103 (broken), 104 (season). */
    public static void seedRisks() {
        seedBase(new Object[][]{{1, "T", "01", "5"}, {1, "I", "01", "100"}, {1, "T", "02", "2"}, {1, "I", "02", "100"},
                {1, "T", "03", "1"}, {1, "I", "03", "0"}, {2, "T", "01", "3"}, {2, "I", "01", "100"}, {2, "I", "02", "50"}});
        Host.seed("{\"tctrc_risk_definition\": [{\"id\": 101, \"name\": \"Burden\", \"risktype\": \"1\", \"caltype\": \"month\","
                + " \"formula\": \"${T} / ${I}\", \"bmvalue\": 0.03, \"risklevel\": 1},"
                + "{\"id\": 102, \"name\": \"Ratio\", \"risktype\": \"1\", \"caltype\": \"month\", \"formula\": \"${T}/${I}\","
                + " \"bmvalue\": 3, \"resultshow\": \"2\", \"risklevel\": 2},"
                + "{\"id\": 103, \"name\": \"Broken\", \"risktype\": \"1\", \"caltype\": \"month\", \"formula\": \"${T} +\", \"risklevel\": 1},"
                + "{\"id\": 104, \"name\": \"Quarter\", \"risktype\": \"1\", \"caltype\": \"season\", \"formula\": \"${T}\", \"risklevel\": 1}],"
                + "\"tctrc_risk_run_list\": [{\"id\": 201, \"risk\": 101, \"runorg\": 1}, {\"id\": 202, \"risk\": 101, \"runorg\": 2},"
                + " {\"id\": 203, \"risk\": 102, \"runorg\": 1}, {\"id\": 204, \"risk\": 103, \"runorg\": 1},"
                + " {\"id\": 205, \"risk\": 104, \"runorg\": 1}]}");
    }

    @Test
    void aFailureGivesTheErrorLevelAndPeriodsFollowTheFrequency() {
        // Monthly risk 103 is given six results, January to June, even though the window starts on
        // 15 January. Three of them get level 5, which is Error in the seed.
        run("2025-01-15", "2025-06-30", 204L, 205L);
        List<DynamicObject> broken = results().stream().filter(r -> r.getLong("risk.id") == 103).collect(Collectors.toList());
        assertEquals(6, broken.size());
        assertEquals(3, broken.stream().filter(r -> r.getLong("rlevel.id") == 5L).count());
        List<String> quarters = results().stream().filter(r -> r.getLong("risk.id") == 104)
                .map(r -> r.getString("datestring")).collect(Collectors.toList());
        // Quarterly risk 104 yields one result per quarter the window touches, labelled by
        // quarter.
        assertEquals(Arrays.asList("2025年第1季度", "2025年第2季度"), quarters);
        // Running again from February still leaves two quarter results, so an existing period
        // result is not duplicated.
        run("2025-02-01", "2025-06-30", 205L);
        assertEquals(2, results().stream().filter(r -> r.getLong("risk.id") == 104).count());
    }

    @Test
    void recalculationKeepsHandledResultsAndUpdatesTheOthersInPlace() {
        // Risk 101 for org 1: January gives 5 / 100 = 0.05 and February gives 2 / 100 = 0.02.
        run("2025-01-01", "2025-02-28", 201L);
        DynamicObject jan = result(101, 1, "2025年01月");
        DynamicObject feb = result(101, 1, "2025年02月");
        // February is given status 1, and January's result is overwritten so the test can check
        // that recalculation restores it.
        feb.set("status", "1");
        Store.save(feb);
        jan.set("result", "stale");
        Store.save(jan);
        Map<String, List<String>> errors = RiskCalculateServiceCalHelper.riskRunResultRecalculate(
                Arrays.asList((Long) jan.getPkValue(), (Long) feb.getPkValue()), RunTypeEnum.RE_CALCULATION, HandleEntityTypeEnum.RE_CALCULATION);
        // The February result with status 1 is reported under the risk name and period instead of
        // being recalculated. January gets back 0.05 in the same record, and one handle record of
        // type cxjs is written.
        assertEquals(Collections.singletonMap("Burden", Collections.singletonList("2025年02月")), errors);
        assertEquals("0.05", Store.find("tctrc_risk_run_result", jan.getPkValue()).getString("result"));
        assertEquals(1, Store.all("tctrc_handle_entity").stream().filter(h -> "cxjs".equals(h.getString("type"))).count());
    }

    @Test
    void ruleRisksJudgeEveryRuleByItsExistFlagAndLeaveRecords() {
        // Rule risk 105 has two rules: T above 2, which must exist, and T equal to I, which must
        // not.
        Host.seed("{\"tdm_element_info\": [{\"id\": 31, \"number\": \"T\"}, {\"id\": 32, \"number\": \"I\"}],"
                + "\"tctrc_risk_definition\": [{\"id\": 105, \"name\": \"Rules\", \"risktype\": \"2\", \"caltype\": \"month\", \"risklevel\": 1,"
                + " \"ruleentity\": [{\"title\": \"T over 2\", \"exist\": \"1\", \"fieldid\": \"f1\", \"json_tag\":"
                + " \"[{\\\"element\\\": {\\\"id\\\": \\\"31\\\"}, \\\"operator\\\": \\\">\\\", \\\"contrastValue\\\": {\\\"value\\\": \\\"2\\\"}}]\"},"
                + " {\"title\": \"T equals I\", \"exist\": \"0\", \"json_tag\":"
                + " \"[{\\\"element\\\": {\\\"id\\\": \\\"31\\\"}, \\\"operator\\\": \\\"=\\\", \\\"contrastValue\\\": {\\\"element\\\": {\\\"id\\\": \\\"32\\\"}}}]\"}]}],"
                + "\"tctrc_risk_run_list\": [{\"id\": 206, \"risk\": 105, \"runorg\": 1}]}");
        run("2025-01-01", "2025-02-28", 206L);
        DynamicObject jan = result(105, 1, "2025年01月");
        // In January, T 5 > 2 holds and 5 differs from 100, so level 1 applies. February's T of 2
        // fails the first rule, giving level 4, which is None.
        assertEquals(1L, jan.getLong("rlevel.id"));
        assertEquals(4L, result(105, 1, "2025年02月").getLong("rlevel.id"));
        List<DynamicObject> records = Store.all("tctrc_result_records").stream()
                .filter(r -> r.getLong("resultid") == (Long) jan.getPkValue()).collect(Collectors.toList());
        // Each rule leaves a record on the result, in rule order, carrying its title and field id.
        assertEquals(Arrays.asList("T over 2", "T equals I"), records.stream().map(r -> r.getString("title")).collect(Collectors.toList()));
        assertEquals("f1", records.get(0).getString("fieldid"));
        run("2025-01-01", "2025-01-31", 206L);
        // Re-running January leaves the total at four (two per month), so January's records are
        // replaced rather than appended.
        assertEquals(4, Store.all("tctrc_result_records").size());
    }
}
