/*
 * Opens the run result list tctrc_risk_run_result through list(), which passes org 10 unless
 * overridden, and checks its filters, row formatting and operations against four seeded results.
 * operate() selects rows, runs one operation and returns only the messages it produced. Store is
 * reset and reseeded before each test, so status changes never carry over.
 */
package kd.taxc.tctrc.formplugin.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The result list (RiskRunResultListPlugin, RiskListService) and the workflow chart page. */
class RiskRunResultListPluginTest {
    private static final String RESULT = "tctrc_risk_run_result";

    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1, \"orgId\": 10}"));
        // Risk 101 is monthly on day 15 with labels 41 and 42 and tax type 31; risk 102 is
        // seasonal, month 1 day 5, with tax type 32. Results 9001 to 9003 run in org 10 with
        // statuses 0, 1 and 2, 9003 in bill status B, and 9004 runs in org 20.
        Host.seed("{\"bos_user\": [{\"id\": 1}, {\"id\": 2}],"
                + "\"bos_org\": [{\"id\": 10, \"name\": \"North\"}, {\"id\": 20, \"name\": \"South\"}],"
                + "\"bd_taxtype\": [{\"id\": 31}, {\"id\": 32}],"
                + "\"tctrc_label\": [{\"id\": 41, \"name\": \"Inv\"}, {\"id\": 42, \"name\": \"Rev\"}],"
                + "\"tctrc_risk_level\": [{\"id\": 1, \"name\": \"High\"}],"
                + "\"tctrc_risk_definition\": [{\"id\": 101, \"number\": \"R1\", \"name\": \"Burden\", \"risktype\": \"1\", \"caltype\": \"month\","
                + " \"day\": \"15\", \"bmvalue\": 3, \"resultshow\": \"2\", \"taxtypemul\": [31], \"labelentity\": [{\"labelid\": 41}, {\"labelid\": 42}]},"
                + " {\"id\": 102, \"number\": \"R2\", \"name\": \"Check\", \"risktype\": \"2\", \"caltype\": \"season\", \"month\": \"1\", \"day\": \"5\","
                + " \"taxtypemul\": [32]}],"
                + "\"tctrc_risk_run_result\": ["
                + row(9001, 101, 10, "0.045", "0", "A") + "," + row(9002, 102, 10, "", "1", "A") + ","
                + row(9003, 101, 10, "null", "2", "B") + "," + row(9004, 101, 20, "1", "0", "A") + "]}");
    }

    /**
     * Every row shares the same period, run time, level 1, transmit 2 and an empty JSON array, so
     * only the arguments tell them apart.
     */
    private static String row(long id, long risk, long org, String result, String status, String billstatus) {
        return "{\"id\": " + id + ", \"risk\": " + risk + ", \"runorg\": " + org + ", \"startdate\": \"2025-01-01\", \"enddate\": \"2025-01-31\","
                + " \"runtime\": \"2025-02-15\", \"result\": \"" + result + "\", \"json\": \"[]\", \"rlevel\": 1, \"status\": \"" + status
                + "\", \"billstatus\": \"" + billstatus + "\", \"transmit\": 2}";
    }

    /**
     * Parameters come as key and value pairs; an odd count throws on params[i + 1], and a later
     * orgid pair replaces the default "10".
     */
    private static FormView list(String... params) {
        Map<String, Object> map = new HashMap<>();
        map.put("orgid", "10");
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return Host.openList(RESULT, map, null);
    }

    /**
     * Selects before draining, so selection messages are dropped.
     */
    private static List<String> operate(FormView view, String key, Object... ids) {
        view.getList().select(ids);
        view.drainShown();
        view.invokeOperation(key);
        return view.drainShown();
    }

    @Test
    void theListTakesItsDefaultsAndShowsEachRowFormatted() {
        // The start and end parameters become a run time filter, and querytype select hides the
        // status and deal result columns.
        FormView view = list("startdate", "2025-01-01", "enddate", "2025-02-28", "querytype", "select");
        List<String> shown = view.drainShown();
        assertTrue(shown.contains("filter runorg.name: [10]"), shown.toString());
        assertTrue(shown.contains("filter runtime: [2025-01-01, 2025-02-28]"), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("columns") && !s.contains(", status,") && !s.contains("dealresult")), shown.toString());
        List<String> rows = view.describe();
        // Only the three org 10 results are listed.
        assertEquals(3, rows.size(), rows.toString());
        // Labels are joined with commas, caltype becomes the monthly day text, and 0.045 is shown
        // as 0.04.
        assertTrue(rows.get(0).contains("label=Inv,Rev, risk.caltype=月度15号, result=0.04"), rows.get(0));
        assertTrue(rows.get(1).contains("risk.caltype=季度第1个月5号, result=-"), rows.get(1));
        // A stored "null" result shows the no-data text.
        assertTrue(rows.get(2).contains("result=无数据"), rows.get(2));
    }

    @Test
    void setFilterAddsLabelsRisksAndMovesTheTaxTypeFilter() {
        // orgid all, or a list of both org ids, lists all four results.
        FormView view = list("orgid", "all");
        assertEquals(4, view.getList().getRows().size());
        Map<String, Object> orgs = new HashMap<>(Collections.singletonMap("orgid", Arrays.asList(10L, 20L)));
        assertEquals(4, Host.openList(RESULT, orgs, null).getList().getRows().size());
        // Tax type 32 belongs only to risk 102, so row 9002 remains.
        view.getFilterPanel().search("risk.taxtype2.id", Arrays.asList(32L));
        assertEquals(1, view.getList().getRows().size());
        // risklist names 9002 beside an empty entry; with the tax type filter cleared, 9002 comes
        // first.
        view.getFormShowParameter().getCustomParams().put("risklist", Arrays.asList("9002", ""));
        view.getFilterPanel().search("risk.taxtype2.id", Arrays.asList());
        assertEquals(9002L, view.getList().getRows().get(0).getPkValue());
        // Label 42 belongs to risk 101, whose three results remain.
        view.getFilterPanel().search("risk.labelid.number", Arrays.asList("42"));
        assertEquals(3, view.getList().getRows().size());
    }

    @Test
    void undoTakesOneHandledRowAndClearsItAfterTheConfirm() {
        FormView view = list();
        // Undo needs exactly one selected row, and 9001 with status "0" is refused with an error
        // naming that status.
        assertEquals("tip: 请选择一行数据。", operate(view, "donothingundo", 9001L, 9003L).get(0));
        assertTrue(operate(view, "donothingundo", 9001L).get(0).startsWith("error: “待处理”"));
        assertTrue(operate(view, "donothingundo", 9003L).get(0).startsWith("confirm: "));
        // Answering Yes resets status and deal result to "0", clears transmit and refreshes the
        // list.
        view.answer(MessageBoxResult.Yes);
        DynamicObject result = Store.find(RESULT, 9003L);
        assertEquals("0", result.getString("status"));
        assertEquals("0", result.getString("dealresult"));
        assertEquals(null, result.getDynamicObject("transmit"));
        assertTrue(view.drainShown().contains("list billlistap: 3 rows"));
    }

    @Test
    void handleOpensOnlyForATempBillWithTheOverThresholdFlag() {
        FormView view = list();
        // handle needs bill status A, and 9003 is in B.
        assertEquals("error: 仅单据状态为“暂存”的风险结果允许录入处理指引。", operate(view, "handle", 9003L).get(0));
        String form = operate(view, "handle", 9001L).get(0);
        // 9001 opens the handle page as a modal with isHigherStandardValue 1, and its history page
        // gets numriskresulttype 1.
        assertTrue(form.startsWith("form shown: tctrc_risk_result_handle Modal") && form.contains("isHigherStandardValue=1"), form);
        String history = operate(view, "donothinghistory", 9001L).get(0);
        assertTrue(history.startsWith("form shown: tctrc_risk_handle_history") && history.contains("numriskresulttype=1"), history);
        assertEquals("error: 单据不在流程中，无法查看流程图。", operate(view, "viewflowchart", 9001L).get(0));
    }

    @Test
    void billOperationsRefreshOnSuccessAndSplitAFailureIntoItsLines() {
        FormView view = list();
        // A successful submit refreshes the list; submitting again fails because both rows are now
        // in B, and each bill's error gets its own line.
        List<String> shown = operate(view, "submit", 9001L, 9002L);
        assertEquals("success: 操作成功。", shown.get(0));
        assertEquals("B", Store.find(RESULT, 9002L).getString("billstatus"));
        shown = operate(view, "submit", 9001L, 9002L);
        assertEquals(Arrays.asList("error: Bill 9001: submit needs bill status A, it has B.", "error: Bill 9002: submit needs bill status A, it has B."),
                shown.subList(shown.size() - 2, shown.size()));
        assertTrue(shown.contains("list billlistap: 3 rows"));
    }

    @Test
    void theRiskNumberAndTheWorkflowChartOpenTheResultPageOfTheRiskType() {
        FormView view = list();
        view.drainShown();
        // Row 1 is 9002, of risk type 2, so its number opens the element verify page; the workflow
        // chart of 9001, of type 1, opens the number result page in the current form.
        view.hyperLink("billlistap", "risk_number", 1);
        String shown = view.drainShown().get(0);
        assertTrue(shown.startsWith("form shown: tctrc_element_verify_result MainNewTabPage") && shown.contains("resultid=9002"), shown);
        FormView chart = Host.openBill("tctrc_handle_list", 9001L, null);
        shown = chart.drainShown().get(0);
        assertTrue(shown.startsWith("form shown: tctrc_risk_number_result InCurrentForm") && shown.contains("checkisopenbyworkflow=true"), shown);
    }
}
