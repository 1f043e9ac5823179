/*
 * Seeds two risk run results with status 0, one audited (billstatus C) and one at B, and sends
 * each to RiskHandleWorkFlowPlugin. Only row 1 must turn to status 1, with its result 5 left as it
 * was.
 */
package kd.taxc.tctrc.formplugin.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The workflow plug-in: an audited bill (status C) becomes handled. */
class RiskHandleWorkFlowPluginTest {
    @Test
    void onlyAnAuditedBillBecomesHandled() {
        Store.reset();
        Host.seed("{\"tctrc_risk_run_result\": [{\"id\": 1, \"status\": \"0\", \"billstatus\": \"C\", \"result\": \"5\"},"
                + " {\"id\": 2, \"status\": \"0\", \"billstatus\": \"B\"}]}");
        // Ids 1 and 2 match the two seeded rows, so each gets one notification.
        for (long id = 1; id <= 2; id++) {
            Host.notifyWorkflow(RiskHandleWorkFlowPlugin.class.getName(), "tctrc_handle_list", id);
        }
        assertEquals("1", Store.find("tctrc_risk_run_result", 1L).getString("status"));
        assertEquals("5", Store.find("tctrc_risk_run_result", 1L).getString("result"));
        assertEquals("0", Store.find("tctrc_risk_run_result", 2L).getString("status"));
    }
}
