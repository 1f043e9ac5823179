/*
 * Drives the tax health checkup home form and its report list through Host and checks what they
 * show and store in Store. A shared seed gives user 1 permission on tax org 1, which is a taxpayer
 * whose accounting org is 11. Org 11 has profit statements for January 2023, 2024 and 2025, and
 * one risk definition, 101. The checkup helper fills the form and runs the checkup operation.
 * Assertions then read the messages drained from the view, the stored reports, the risk run
 * results and the loss-statement records.
 */
package kd.taxc.tctrc.formplugin.checkup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.taxc.tctrc.common.util.DateUtils;
import standin.FormView;
import standin.Host;
import standin.Store;

class TctrcCheckupTest {
    /**
     * HOME is the checkup form itself; REPORT is the store of saved checkup reports, counted to
     * tell whether a checkup stored a new report.
     */
    private static final String HOME = "tctrc_checkup_home";
    private static final String REPORT = "tctrc_checkup_report_list";

    /**
     * Every test starts from an empty Store with user 1 as the current user. Finance headers 401,
     * 402 and 403 hold the profit lines of January 2025, 2024 and 2023 for accounting org 11.
     */
    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1}"));
        // Risk 101 is enabled and has a run list row for org 1. Report items 301 to 304 are the
        // items that the profit lines point to through reportitem.
        Host.seed("{\"bos_user\": [{\"id\": 1}], \"bos_org\": [{\"id\": 1, \"name\": \"North\"}, {\"id\": 2}, {\"id\": 11}],"
                + "\"perm_orgperm\": [{\"user\": 1, \"org\": 1}], \"tctb_tax_main\": [{\"orgid\": 1, \"istaxpayer\": true}],"
                + "\"tctb_org_relation\": [{\"taxorg\": 1, \"accountingorg\": 11}],"
                + "\"tctrc_risk_definition\": [{\"id\": 101, \"name\": \"VAT\", \"risktype\": \"1\", \"caltype\": \"month\","
                + " \"formula\": \"${VAT}\", \"bmvalue\": 5, \"resultshow\": \"1\", \"enable\": true}],"
                + "\"tctrc_risk_run_list\": [{\"id\": 201, \"risk\": 101, \"runorg\": 1}],"
                + "\"tdm_report_item\": [{\"id\": 301, \"name\": \"营业收入\"}, {\"id\": 302, \"name\": \"营业外收入\"},"
                + " {\"id\": 303, \"name\": \"管理费用\"}, {\"id\": 304, \"name\": \"其他管理费用\"}],"
                + "\"tdm_finance_main\": [" + main(401, 2025) + "," + main(402, 2024) + "," + main(403, 2023) + "],"
                + "\"tdm_finance_lrb\": [" + lrb(401, 301, 1200) + "," + lrb(401, 302, 50) + "," + lrb(401, 303, 90) + ","
                + lrb(401, 304, 7) + "," + lrb(402, 301, 1000) + "," + lrb(402, 303, 60) + "," + lrb(403, 301, 800) + "]}");
    }

    /**
     * Builds one finance header of accounting org 11 with the lrb template covering January of the
     * given year; for example, main(401, 2025) spans 2025-01-01 to 2025-01-31.
     */
    private static String main(int id, int year) {
        return "{\"id\": " + id + ", \"org\": 11, \"templatetype\": \"lrb\", \"skssqq\": \"" + year + "-01-01\", \"skssqz\": \"" + year + "-01-31\"}";
    }

    /**
     * Builds one profit line of header sbbid for a report item, with the amount in bnljje. Header
     * 401 gets 1200, 50, 90 and 7 on items 301 to 304.
     */
    private static String lrb(int sbbid, int item, int amount) {
        return "{\"sbbid\": " + sbbid + ", \"reportitem\": " + item + ", \"bnljje\": " + amount + "}";
    }

    /**
     * Seeds one enabled check list for 2025 that holds risk 101. orgs is the JSON of its org rows,
     * so an empty string leaves the list with no org rows.
     */
    private static void checkList(String orgs) {
        Host.seed("{\"tctrc_check_list\": [{\"enable\": true, \"startdate\": \"2025-01-01\", \"enddate\": \"2025-12-31\","
                + " \"entryentity\": [{\"riskdefinition\": 101}], \"entryentity1\": [" + orgs + "]}]}");
    }

    /**
     * Sets org and range, then drains earlier messages so the returned list holds only what the
     * checkup operation showed. A null start leaves the range start unset.
     */
    private static List<String> checkup(FormView home, Object org, String start, String end) {
        home.getModel().setValue("org", org);
        home.getModel().setValue("startdate", start == null ? null : Host.date(start));
        home.getModel().setValue("enddate", Host.date(end));
        home.drainShown();
        home.invokeOperation("checkup");
        return home.drainShown();
    }

    /**
     * Formats one sybentity row as project, three yearly amounts and the two change texts. An
     * empty change text leaves two spaces side by side.
     */
    private static String grid(FormView view, int row) {
        DynamicObject r = view.getModel().getEntryEntity("sybentity").get(row);
        return r.getString("project") + " " + r.getBigDecimal("amount1").intValue() + " " + r.getBigDecimal("amount2").intValue()
                + " " + r.getString("change2") + " " + r.getBigDecimal("amount3").intValue() + " " + r.getString("change3");
    }

    @Test
    void healthCheckSavesAReportCalculatesItsRisksAndAsksBeforeCheckingAgain() {
        checkList("{\"orgid\": 1}");
        FormView home = Host.open(HOME, Collections.emptyMap(), null);
        // A new checkup form defaults to the first day of the current year through the last day of
        // the current month.
        assertEquals(DateUtils.getFirstDateOfYear(new java.util.Date()), home.getModel().getValue("startdate"));
        assertEquals(DateUtils.getLastDateOfMonth2(new java.util.Date()), home.getModel().getValue("enddate"));
        home.f7("org", 0);
        assertEquals(0, home.getChildren().get(0).getList().getRows().size());
        home.drainShown();
        // Upload opens the import list as a modal, with an empty templatetype and source declare.
        home.click("upload");
        assertEquals("form shown: tctrc_import_list Modal {templatetype=, source=declare}", home.drainShown().get(0));

        // The first checkup of org 1 for the range saves a report and shows the detail form in a
        // container with that report's id and isrecord=false. It then calculates risk 101 once for
        // org 1.
        List<String> shown = checkup(home, 1L, "2025-01-01", "2025-01-31");
        long report = Store.all(REPORT).get(0).getLong("id");
        assertTrue(shown.get(0).startsWith("form shown: tctrc_perfentdetail InContainer"), shown.toString());
        assertTrue(shown.get(0).contains("sbbid=" + report) && shown.get(0).contains("isrecord=false"), shown.get(0));
        assertEquals("success: 风险计算成功，可前往结果列表查看。", shown.get(1));
        assertEquals(1, Store.all("tctrc_risk_run_result").size());
        assertEquals(1L, Store.all("tctrc_risk_run_result").get(0).getLong("runorg_id"));

        // Checking the same org and range again finds the stored report and shows it with
        // isrecord=true. It then asks before checking again, and only the Yes answer stores a
        // second report.
        shown = checkup(home, 1L, "2025-01-01", "2025-01-31");
        assertTrue(shown.get(0).contains("isrecord=true"), shown.get(0));
        assertEquals("confirm: 当前税务组织已存在检查范围期间的检查报告，是否需要重新检查？", shown.get(1));
        assertEquals(1, Store.all(REPORT).size());
        home.answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(2, Store.all(REPORT).size());
    }

    @Test
    void theCheckupRefusesAMissingReversedOrTwoYearRangeAndAMissingOrg() {
        FormView home = Host.open(HOME, Collections.emptyMap(), null);
        // With both the range start and the org missing, both tips are shown, the range tip first.
        // None of these refused checkups saves a report.
        assertEquals(Arrays.asList("tip: 请选择“查询范围”。", "tip: 请选择“税务组织”。"), checkup(home, null, null, "2025-01-31"));
        assertEquals(Collections.singletonList("tip: 月份选择不符合要求，开始月份必须≤结束月份。"), checkup(home, 1L, "2025-02-01", "2025-01-31"));
        assertEquals(Collections.singletonList("tip: 查询范围起止应该为同一年。"), checkup(home, 1L, "2024-12-01", "2025-01-31"));
        assertEquals(0, Store.all(REPORT).size());
    }

    @Test
    void withoutAListForTheOrgTheListForAllOrgsIsCalculatedAndWithNeitherNothing() {
        // The only check list names org 2, so checking org 1 still shows the detail form but
        // calculates no risk.
        checkList("{\"orgid\": 2}");
        FormView home = Host.open(HOME, Collections.emptyMap(), null);
        assertEquals(1, checkup(home, 1L, "2025-01-01", "2025-01-31").stream().filter(s -> s.startsWith("form shown")).count());
        assertEquals(0, Store.all("tctrc_risk_run_result").size());
        // A list with no org rows applies to every org. The report from the first checkup already
        // exists, so Yes must be answered before the calculation runs.
        checkList("");
        checkup(home, 1L, "2025-01-01", "2025-01-31");
        home.answer(MessageBoxResult.Yes);
        assertTrue(home.drainShown().contains("success: 风险计算成功，可前往结果列表查看。"));
        assertEquals(1, Store.all("tctrc_risk_run_result").size());
    }

    @Test
    void lossGridTakesThreeYearsOfProfitLinesAndIsStoredUnderTheReport() {
        FormView home = Host.open(HOME, Collections.emptyMap(), null);
        // Columns period1 to period3 are headed by January of 2023, 2024 and 2025, so amount1 to
        // amount3 read headers 403, 402 and 401.
        List<String> shown = checkup(home, 1L, "2025-01-01", "2025-01-31");
        assertTrue(shown.contains("column period1 header: 2023-01~2023-01") && shown.contains("column period3 header: 2025-01~2025-01"));
        // The income total adds items 301 and 302, so 2025 gives 1200 + 50 = 1250. Changes are
        // year on year: 800 to 1000 is 25.00% and 1000 to 1250 is 25.00%, while item 301 alone
        // goes from 1000 to 1200, which is 20.00%.
        assertEquals("收入合计 800 1000 25.00% 1250 25.00%", grid(home, 0));
        assertEquals("营业收入 800 1000 25.00% 1200 20.00%", grid(home, 1));
        // Header 403 has no item 303 line, so the 2023 expense is 0 and its change2 is left blank.
        // From 60 to 90 gives 50.00%, and the expense total of 90 leaves out item 304's 7.
        assertEquals("期间费用 0 60  90 50.00%", grid(home, 6));
        assertEquals("管理费用 0 60  90 50.00%", grid(home, 8));
        // The grid is also stored as one record keyed by the report id, with 15 rows whose
        // bqybtse2 holds the 2025 amount, 1250 on the first row.
        DynamicObject record = Store.all("tctrc_loss_stateme_record").get(0);
        assertEquals(Store.all(REPORT).get(0).getLong("id"), record.getLong("sbbid"));
        assertEquals(15, record.getDynamicObjectCollection("entryentity").size());
        assertEquals("1250", record.getDynamicObjectCollection("entryentity").get(0).getString("bqybtse2"));
    }

    @Test
    void withoutASingleAccountingOrgTheGridIsHidden() {
        // This extra relation also ties tax org 1 to accounting org 2. The checkup then hides the
        // content panel and neither fills nor stores the grid.
        Host.seed("{\"tctb_org_relation\": [{\"taxorg\": 1, \"accountingorg\": 2}]}");
        FormView home = Host.open(HOME, Collections.emptyMap(), null);
        assertTrue(checkup(home, 1L, "2025-01-01", "2025-01-31").contains("visible false: content"));
        assertEquals(0, home.getModel().getEntryRowCount("sybentity"));
        assertEquals(0, Store.all("tctrc_loss_stateme_record").size());
    }

    @Test
    void reportListShowsPermittedReportsWithTheirRangeAndOpensTheStoredReport() {
        // The user's date format yyyy/MM/dd applies to the range column. Report 502 belongs to org
        // 2, on which user 1 has no permission, so only 501 is listed.
        Host.seed("{\"inte_userformat\": [{\"user\": 1, \"dateformat\": \"yyyy/MM/dd\"}], \"" + REPORT + "\": ["
                + "{\"id\": 501, \"org\": 1, \"startdate\": \"2025-01-01\", \"enddate\": \"2025-01-31\", \"createtime\": \"2025-02-01\"},"
                + "{\"id\": 502, \"org\": 2, \"startdate\": \"2025-01-01\", \"enddate\": \"2025-01-31\"}],"
                + "\"tctrc_loss_stateme_record\": [{\"sbbid\": 501, \"entryentity\": [{\"project\": \"收入合计\", \"bqybtse0\": \"7\", \"bqybtse1\": \"8\","
                + " \"yearonyear1\": \"14.29%\", \"bqybtse2\": \"8\"}]}]}");
        FormView list = Host.openList(REPORT, Collections.emptyMap(), null);
        // The startdate column shows the whole range in the user's format, while enddate and
        // createtime keep the plain form.
        assertEquals(Collections.singletonList("billlistap[0]: id=501, org=North, startdate=2025/01/01~2025/01/31, enddate=2025-01-31, createtime=2025-02-01"),
                list.describe());
        // Following the range link opens the checkup form as a child holding report 501 with
        // isrecord=true. Its grid is filled from the stored record rather than from finance data,
        // so 7 to 8 keeps its stored 14.29% and change3 stays empty.
        list.hyperLink("billlistap", "startdate", 0);
        FormView home = list.getChildren().get(0);
        assertEquals(HOME, home.getEntityId());
        String shown = home.getShown().stream().filter(s -> s.contains("perfentdetail")).collect(Collectors.joining());
        assertTrue(shown.contains("sbbid=501") && shown.contains("isrecord=true"), shown);
        assertEquals(1, home.getModel().getEntryRowCount("sybentity"));
        assertEquals("收入合计 7 8 14.29% 8 ", grid(home, 0));
        // Opening a stored report saves no further report.
        assertEquals(2, Store.all(REPORT).size());
        // User 2 has no org permission, so the same list shows no rows.
        Host.context(Host.json("{\"userId\": 2}"));
        assertTrue(Host.openList(REPORT, Collections.emptyMap(), null).describe().isEmpty());
    }
}
