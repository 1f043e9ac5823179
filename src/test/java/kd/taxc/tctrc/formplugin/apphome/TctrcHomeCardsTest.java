/*
 * Opens the risk home page over a 2025 range and embeds each of its cards in it. The tests check
 * what the cards count, draw and list for nine seeded results across three orgs, five levels and
 * three taxes. Org 3 is permitted but is not a taxpayer, and levels 4 and 5 never appear in the
 * counts, so the worked totals below leave out results 1006, 1007 and 1008.
 */
package kd.taxc.tctrc.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The home page and its four cards, embedded in it, on results of two orgs, several months and levels. */
class TctrcHomeCardsTest {
    /**
     * Result 1009 ends on the day the test runs, unlike the others, which all sit in 2025.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1}"));
        // result() ends every object with a comma, so the last one has its comma removed to close
        // the array.
        Host.seed("{\"bos_org\": [{\"id\": 1, \"name\": \"North\"}, {\"id\": 2, \"name\": \"South\"}, {\"id\": 3, \"name\": \"East\"}],"
                + "\"perm_orgperm\": [{\"user\": 1, \"org\": 1}, {\"user\": 1, \"org\": 2}, {\"user\": 1, \"org\": 3}],"
                + "\"tctb_tax_main\": [{\"orgid\": 1, \"istaxpayer\": true}, {\"orgid\": 2, \"istaxpayer\": true}, {\"orgid\": 3}],"
                + "\"bd_taxtype\": [{\"id\": 11, \"name\": \"VAT\"}, {\"id\": 12, \"name\": \"CIT\"}, {\"id\": 13, \"name\": \"Stamp\"}],"
                + "\"tctrc_risk_level\": [{\"id\": 1, \"name\": \"High\"}, {\"id\": 2, \"name\": \"Middle\"}, {\"id\": 3, \"name\": \"Low\"},"
                + " {\"id\": 4, \"name\": \"None\"}, {\"id\": 5, \"name\": \"Error\"}],"
                + "\"tctrc_risk_definition\": [{\"id\": 101, \"number\": \"R1\", \"name\": \"Burden\", \"taxtypemul\": [11], \"enable\": true},"
                + " {\"id\": 102, \"number\": \"R2\", \"name\": \"Cost\", \"taxtypemul\": [11, 12], \"enable\": true},"
                + " {\"id\": 103, \"number\": \"R3\", \"name\": \"Stamp\", \"taxtypemul\": [13], \"enable\": true}],"
                + "\"tctrc_risk_run_list\": [{\"id\": 201, \"risk\": 101, \"runorg\": 1}, {\"id\": 202, \"risk\": 102, \"runorg\": 1},"
                + " {\"id\": 203, \"risk\": 102, \"runorg\": 2}, {\"id\": 204, \"risk\": 103, \"runorg\": 2}],"
                + "\"tctrc_risk_run_result\": ["
                + result(1001, 1, 101, 1, "0", "2025-01-31") + result(1002, 2, 101, 2, "1", "2025-02-28")
                + result(1003, 1, 102, 1, "0", "2025-02-28") + result(1004, 1, 102, 3, "2", "2025-03-31")
                + result(1005, 2, 103, 3, "0", "2025-03-31") + result(1006, 1, 101, 4, "0", "2025-03-31")
                + result(1007, 2, 102, 5, "0", "2025-01-31") + result(1008, 3, 101, 1, "0", "2025-01-31")
                + result(1009, 1, 103, 1, "0", TODAY).replace("},", "}") + "]}");
    }

    private static String result(long id, long org, long risk, long level, String status, String end) {
        return String.format("{\"id\": %d, \"runorg\": %d, \"risk\": %d, \"rlevel\": %d, \"status\": \"%s\", \"enddate\": \"%s\"},",
                id, org, risk, level, status, end);
    }

    /** The home page on the year 2025, with the orgs chosen (none: all permitted). */
    private static FormView home(Object... orgs) {
        // The shown messages are drained after setup, so later assertions see only what follows.
        FormView home = Host.open("tctrc_apphome", Collections.emptyMap(), null);
        home.getModel().setValue("daterange_enddate", Host.date("2025-12-31"));
        home.getModel().setValue("daterange_startdate", Host.date("2025-01-01"));
        home.getModel().setValue("org", Arrays.asList(orgs));
        home.drainShown();
        return home;
    }

    private static FormView card(String form, FormView home) {
        return Host.open(form, Collections.emptyMap(), home);
    }

    private static List<Object> listed(FormView card) {
        // The list opened last is the one read, so each click is checked against its own list.
        FormView list = card.getChildren().get(card.getChildren().size() - 1);
        return list.getList().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static String rows(FormView card) {
        // Each row is rendered as its first property and its riskcount, for example Stamp:1.
        return card.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString(r.getDynamicObjectType().getProperties().iterator().next().getName()) + ":" + r.get("riskcount"))
                .collect(Collectors.joining(","));
    }

    @Test
    void homePageDefaultsThePickerAndTheRangeCheck() {
        FormView home = Host.open("tctrc_apphome", Collections.emptyMap(), null);
        // Opening without values defaults the start to the first day of the current year. The org
        // picker lists only orgs 1 and 2, the taxpayers.
        assertEquals(DateUtils.getFirstDateOfYear(new Date()), home.getModel().getValue("daterange_startdate"));
        home.f7("org", 0);
        assertEquals(Arrays.asList(1L, 2L), listed(home));
        home.drainShown();
        home.getModel().setValue("daterange_startdate", Host.date("2024-01-01"));
        // A range longer than a year shows a tip and no refresh; a valid range or a cleared date
        // triggers the grid container instead.
        assertEquals(Collections.singletonList("tip: 时间范围差不能超过一年。"), home.drainShown());
        home.getModel().setValue("daterange_enddate", Host.date("2024-12-31"));
        assertEquals(Collections.singletonList("client: gridcontainerap.trigger [{}]"), home.drainShown());
        home.getModel().setValue("daterange_startdate", null);
        assertEquals(Collections.singletonList("client: gridcontainerap.trigger [{}]"), home.drainShown());
        // The home page answers its own refresh event with nothing, while the _bak twin triggers
        // the grid. With an empty store, the twin's picker lists no orgs.
        home.customEvent("refreshFromGridContainer");
        assertTrue(home.drainShown().isEmpty());
        Store.reset();
        FormView twin = Host.open("tctrc_apphome_bak", Collections.emptyMap(), null);
        twin.drainShown();
        twin.customEvent("refreshFromGridContainer");
        assertEquals(Collections.singletonList("client: gridcontainerap.trigger [{}]"), twin.drainShown());
        twin.getModel().setValue("daterange_enddate", null);
        assertEquals(Collections.singletonList("client: gridcontainerap.trigger [{}]"), twin.drainShown());
        twin.f7("org", 0);
        assertEquals(Collections.emptyList(), listed(twin));
    }

    @Test
    void topRiskCardCountsResultsPerRiskWithoutExcludedLevels() {
        FormView card = card("tctrc_home_riskfrequency", home());
        // By default only Stamp's result 1009 counts. Choosing total ranks Stamp third, with 1005.
        // Choosing all gives two each: Burden 1001 and 1002, Cost 1003 and 1004, Stamp 1005 and
        // 1009.
        assertEquals("Stamp:1", rows(card));
        card.listboxClick("listboxap", "total");
        assertEquals("Stamp:1", rows(card).split(",")[2]);
        card.listboxClick("listboxap", "all");
        List<String> all = Arrays.asList(rows(card).split(","));
        assertEquals(Arrays.asList("Burden:2", "Cost:2", "Stamp:2"), all.stream().sorted().collect(Collectors.toList()));
        card.hyperLink("entryentity", "riskname", all.indexOf("Stamp:2"));
        // The risk name link lists that risk's counted results.
        assertEquals(Arrays.asList(1005L, 1009L), listed(card));
    }

    @Test
    void topRiskCardKeepsTheTenMostFrequent() {
        StringBuilder data = new StringBuilder("{\"tctrc_risk_definition\": [");
        StringBuilder results = new StringBuilder("], \"tctrc_risk_run_result\": [");
        for (int i = 0; i < 11; i++) {
            data.append(String.format("{\"id\": %d, \"number\": \"X%d\", \"name\": \"X%d\"}%s", 300 + i, i, i, i < 10 ? "," : ""));
            // Each of X0 to X10 gets one May result; X0 alone also gets a middle and a low result
            // in June, so it leads with 3.
            results.append(result(2000 + i, 1, 300 + i, 1, "0", "2025-05-31")).append(i > 0 ? "" : result(2100, 1, 300, 2, "0", "2025-06-30") + result(2101, 1, 300, 3, "1", "2025-06-30"));
        }
        // The trailing comma after the last result is stripped before the array is closed.
        Host.seed(data + results.toString().replaceAll(",$", "") + "]}");
        FormView card = card("tctrc_home_riskfrequency", home(1));
        card.listboxClick("listboxap", "total");
        // Eleven risks have results, but only ten rows are kept.
        assertEquals(10, card.getModel().getEntryEntity("entryentity").size());
        assertEquals("X0:3", rows(card).split(",")[0]);
    }

    @Test
    void handleStatusCardCountsLevelsUnderTheChosenStatus() {
        FormView card = card("tctrc_home_handlestatus", home());
        // Across all statuses: high is 1001 and 1003, middle is 1002, and low is 1004 and 1005.
        // The bars are therefore 2/5, 1/5 and 2/5, which is 40%, 20% and 40%.
        assertEquals(Arrays.asList(2, 1, 2), counts(card));
        assertEquals(Arrays.asList("40%", "20%", "40%"), card.drainShown().stream().filter(l -> l.startsWith("container riskrate adds"))
                .map(l -> l.replaceAll(".*width=(\\d+%).*", "$1")).collect(Collectors.toList()));
        card.listboxClick("listboxap", "waitHandle");
        // Under waitHandle only status 0 results remain: 1001, 1003 and 1005. Result 1002 has
        // status 1 and 1004 has status 2.
        assertEquals(Arrays.asList(2, 0, 1), counts(card));
        card.click("lowlevel");
        // The low level link lists the low results of the chosen status.
        assertEquals(Collections.singletonList(1005L), listed(card));
        FormView south = card("tctrc_home_handlestatus", home(2));
        south.listboxClick("listboxap", "hasHandle");
        // For org 2 under hasHandle, only the status 1 middle result 1002 counts.
        assertEquals(Arrays.asList(0, 1, 0), counts(south));
    }

    private static List<Object> counts(FormView card) {
        return Arrays.asList(card.getModel().getValue("highriskcount"), card.getModel().getValue("middleriskcount"),
                card.getModel().getValue("lowriskcount"));
    }

    @Test
    void hitTrendCardDrawsALinePerLevelAndOpensAPoint() {
        FormView card = card("tctrc_home_hittrend", home());
        List<String> shown = card.drainShown();
        // The x axis has one category per month of the range. Each level's series counts results
        // by end month; for example, low has 2 in March, from 1004 and 1005.
        assertTrue(shown.get(0).endsWith("[2025-01, 2025-02, 2025-03, 2025-04, 2025-05, 2025-06, 2025-07, 2025-08, 2025-09, 2025-10, 2025-11, 2025-12]"));
        assertEquals(Arrays.asList("High #F57582: [1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]",
                "Middle #FFA940: [0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", "Low #40A9FF: [0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0]"),
                shown.subList(1, 4).stream().map(l -> l.replace("chart pointlinechartap series ", "")).collect(Collectors.toList()));
        card.chartClick("pointlinechartap", "High", "2025-02");
        // Clicking High at 2025-02 lists that level's result for that month, which is 1003.
        assertEquals(Collections.singletonList(1003L), listed(card));
    }

    @Test
    void taxTypeCardShowsConfiguredTypesThenOthersElseTheTopFive() {
        FormView card = card("tctrc_home_taxtypespread", home());
        // With nothing configured, the pie shows up to five taxes. VAT has 4 (risks 101 and 102:
        // results 1001 to 1004), CIT has 2 (risk 102: 1003 and 1004) and Stamp has 1 (1005). A
        // result counts once per tax of its risk, so the centre total is 7.
        assertEquals(Arrays.asList("chart piechartap: {a|7} {b|风险总数}", "chart piechartap series : [VAT=4 #1890FF, CIT=2 #6682F5, Stamp=1 #45DAD1]"),
                card.drainShown());
        Host.seed("{\"tctrc_spread_taxtype\": [{\"taxtype\": 12, \"color\": \"#111111\", \"enable\": \"1\"}, {\"taxtype\": 13, \"color\": \"#222222\"}]}");
        card = card("tctrc_home_taxtypespread", home());
        // Once CIT is configured and enabled, it keeps its own color. Stamp's entry is not
        // enabled, so everything else merges into 其他税种 = 7 − 2 = 5.
        assertEquals("chart piechartap series : [CIT=2 #111111, 其他税种=5 #FAC53E]", card.drainShown().get(1));
        List<String> table = card.getModel().getEntryEntity("entryentity").stream().map(r -> String.join(" ", r.getString("taxtype"),
                r.getString("indexcount"), r.getString("hitcount"), r.getString("highriskcount"), r.getString("mediumriskcount"),
                r.getString("lowriskcount"))).collect(Collectors.toList());
        // indexcount counts the run lists of the row's risks: 202 and 203 for CIT, and all four
        // for the rest. The hit and level counts here are distinct results, which makes five hits
        // for the rest.
        assertEquals(Arrays.asList("CIT 2 2 1 0 1", "其他税种 4 5 2 1 2"), table);
        card.hyperLink("entryentity", "indexcount", 1);
        // The count links list the run lists or the results behind that cell.
        assertEquals(Arrays.asList(201L, 202L, 203L, 204L), listed(card));
        card.hyperLink("entryentity", "highriskcount", 0);
        assertEquals(Collections.singletonList(1003L), listed(card));
    }
}
