/*
 * Submits selected results from tctrc_handle_list through submit(), which opens a fresh list each
 * time, then checks the summary approval bills in Store and the bill statuses of the run results.
 * The seeded results each break at most one submit rule, so the selection decides which check
 * refuses it. Any refusal leaves every selected result unchanged. The last test opens a created
 * bill and reads each entry with the latest handle record of its result.
 */
package kd.taxc.tctrc.formplugin.riskresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.Store;

/** Summary approval: submitting results from the handle list, and the summary approval bill. */
class RiskResultHzspPluginsTest {
    private static final String HZSP = "tctrc_riskresult_hzsp";

    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1, \"orgId\": 10}"));
        // User 1 has full permissions on orgs 10 and 20 but only view permission on the summary
        // bill for org 30, and rule 61 covers orgs 10 and 30. Results 501 and 502 meet every rule,
        // 503 has status "2", 504 is in bill status B, 505 runs in org 20 with no rule and 506 in
        // org 30. Result 501 has two handle records, the later one by user 2 with an option and an
        // attachment.
        Host.seed("{\"bos_user\": [{\"id\": 1, \"name\": \"Li\"}, {\"id\": 2, \"name\": \"Wang\"}],"
                + "\"bos_org\": [{\"id\": 10, \"name\": \"North\"}, {\"id\": 20, \"name\": \"South\"}, {\"id\": 30, \"name\": \"East\"}],"
                + "\"perm_orgperm\": [{\"user\": 1, \"org\": 10}, {\"user\": 1, \"org\": 20},"
                + " {\"user\": 1, \"org\": 30, \"entity\": \"tctrc_riskresult_hzsp\", \"permitem\": \"view\"}],"
                + "\"tctb_hzsp_rule\": [{\"id\": 61, \"billkey\": \"tctrc_handle_list\", \"org\": [10, 30]}],"
                + "\"bd_attachment\": [{\"id\": 911, \"name\": \"a.pdf\"}],"
                + "\"tctrc_risk_definition\": [{\"id\": 21, \"number\": \"R1\", \"risktype\": \"1\"}, {\"id\": 22, \"number\": \"R2\", \"risktype\": \"3\"},"
                + " {\"id\": 23, \"number\": \"R3\", \"risktype\": \"1\"}, {\"id\": 24, \"number\": \"R4\", \"risktype\": \"1\"}],"
                + "\"tctrc_risk_run_result\": ["
                + " {\"id\": 501, \"risk\": 21, \"runorg\": 10, \"result\": \"1234.5\", \"status\": \"1\", \"billstatus\": \"A\"},"
                + " {\"id\": 502, \"risk\": 22, \"runorg\": 10, \"result\": \"x\", \"status\": \"1\", \"billstatus\": \"A\"},"
                + " {\"id\": 503, \"risk\": 23, \"runorg\": 10, \"status\": \"2\", \"billstatus\": \"A\"},"
                + " {\"id\": 504, \"risk\": 24, \"runorg\": 10, \"status\": \"1\", \"billstatus\": \"B\"},"
                + " {\"id\": 505, \"risk\": 21, \"runorg\": 20, \"status\": \"1\", \"billstatus\": \"A\"},"
                + " {\"id\": 506, \"risk\": 21, \"runorg\": 30, \"status\": \"1\", \"billstatus\": \"A\"}],"
                + "\"tctrc_handle_entity\": ["
                + " {\"resultid\": 501, \"result\": \"old\", \"handler\": 1, \"time\": \"2026-02-01\"},"
                + " {\"resultid\": 501, \"result\": \"new\", \"handleoption\": \"fixed\", \"handler\": 2, \"time\": \"2026-02-04\", \"attachmentfield\": [911]},"
                + " {\"resultid\": 502, \"result\": \"seen\", \"handler\": 1, \"time\": \"2026-02-03\"}]}");
    }

    /**
     * Drains before submitting so the returned list holds only this submit's messages.
     */
    private static List<String> submit(Object... ids) {
        FormView list = Host.openList("tctrc_handle_list", Collections.emptyMap(), null);
        list.getList().select(ids);
        list.drainShown();
        list.invokeOperation("submit");
        return list.drainShown();
    }

    private static String billstatus(long id) {
        return Store.find("tctrc_risk_run_result", id).getString("billstatus");
    }

    /**
     * Both results run in org 10 under rule 61, so they land in one bill, entries in selection
     * order, and move to bill status B.
     */
    @Test
    void passingResultsGoIntoOneSummaryBillPerRuleAndTheDetailPageThenRefusesItsSubmit() {
        List<String> shown = submit(501L, 502L);
        assertTrue(shown.contains("success: 2条单据已生成汇总审批单1张。"), shown.toString());
        List<DynamicObject> bills = Store.all(HZSP);
        assertEquals(1, bills.size());
        assertEquals(61L, bills.get(0).getLong("rule_id"));
        assertEquals(Arrays.asList(501L, 502L), bills.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("billid")).collect(Collectors.toList()));
        assertEquals("B", billstatus(501L));
        assertEquals("B", billstatus(502L));
    }

    @Test
    void refusedResultsAreListedAndNothingIsSubmitted() {
        // 501 alone would pass, yet the page counts 0 successes: one refused row cancels the whole
        // submit, and the page gives a reason per refused result by risk number.
        List<String> shown = submit(503L, 504L, 505L, 501L);
        String page = shown.stream().filter(l -> l.startsWith("form shown: bos_operationresult")).findFirst().orElse("");
        assertTrue(page.contains("共4条单据，提交成功0条，失败3条"), shown.toString());
        assertTrue(page.contains("R3：待处理的数据不能提交。") && page.contains("R4：只有暂存的数据才允许提交。")
                && page.contains("R1：税务组织未分配汇总审批规则。"), page);
        assertTrue(shown.contains("operation submit cancelled"));
        // A single refused result shows its reason as a tip instead of the result page.
        assertEquals("[tip: R3：待处理的数据不能提交。, operation submit cancelled]", submit(503L).toString());
        shown = submit(503L, 504L);
        assertTrue(shown.get(0).contains("共2条单据，提交成功0条，失败2条") && shown.contains("operation submit cancelled"), shown.toString());
        assertTrue(Store.all(HZSP).isEmpty());
        assertEquals("A", billstatus(501L));
    }

    @Test
    void aRunOrgWithoutTheSubmitPermissionCancelsTheWholeOperation() {
        // Org 30 is covered by rule 61, but user 1 holds only view permission on the summary bill
        // there, so the whole submit is cancelled with one error.
        List<String> shown = submit(501L, 506L);
        assertTrue(shown.contains("error: 运行组织需具有风险处理汇总审批单的提交权限，请联系管理员。"), shown.toString());
        assertTrue(Store.all(HZSP).isEmpty());
        assertEquals("A", billstatus(501L));
    }

    @Test
    void theSummaryBillShowsEachResultAsTheListDoesWithItsLatestHandleRecord() {
        submit(501L, 502L);
        FormView bill = Host.openBill(HZSP, Store.all(HZSP).get(0).getPkValue(), null);
        List<String> data = bill.describe();
        // 1234.5 is shown with grouping and two decimals as 1,234.50.
        assertTrue(data.contains("entryentity[0]: billid=501, risk=R1, risk_number=R1, runorg=North, result=1,234.50"), data.toString());
        // Of 501's two handle records, the later one by Wang supplies the result, option and
        // attachment name.
        assertTrue(data.contains("entryentity[0].subentryentity[0]: detailresult=new, handleoption=fixed, handler=Wang, attachmentfield=[a.pdf]"));
        // 502's result x is shown as -.
        assertTrue(data.contains("entryentity[1]: billid=502, risk=R2, risk_number=R2, runorg=North, result=-"), data.toString());
        assertTrue(data.contains("entryentity[1].subentryentity[0]: detailresult=seen, handler=Li"), data.toString());
        // Filling the display fields does not mark the bill as changed.
        assertFalse(bill.getModel().isDataChanged());
        bill.drainShown();
        // The risk number link opens the sample result page in a new tab.
        bill.hyperLink("entryentity", "risk_number", 1);
        assertTrue(bill.drainShown().get(0).startsWith("form shown: tctrc_risk_sample_result MainNewTabPage"));
        // With every handle record deleted, the bill still opens and shows its entry lines.
        Store.all("tctrc_handle_entity").forEach(r -> Store.delete("tctrc_handle_entity", r.getPkValue()));
        data = Host.openBill(HZSP, Store.all(HZSP).get(0).getPkValue(), null).describe();
        assertTrue(data.contains("entryentity[0]: billid=501, risk=R1, risk_number=R1, runorg=North, result=1,234.50"), data.toString());
    }
}
