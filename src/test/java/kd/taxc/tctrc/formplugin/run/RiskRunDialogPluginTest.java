/*
 * Tests the run dialog tctrc_risk_run_dialog, opened as a child of the run list page with the
 * number of selected run lists and their keys as a comma-separated string. Risks and run lists
 * come from RiskCalculateServiceCalHelperTest.seedRisks(). Setting a period and clicking the run
 * button either calculates at once and reports, or, for 50 lists, takes a numbered log and
 * calculates in the background on ThreadPoolsService. Results are read back from Store.
 */
package kd.taxc.tctrc.formplugin.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelperTest;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import standin.FormView;
import standin.Host;
import standin.Store;

class RiskRunDialogPluginTest {
    /**
     * The run list page the dialog opens from; the result and log lists the dialog opens appear on
     * it.
     */
    private FormView parent;

    @BeforeEach
    void seed() {
        RiskCalculateServiceCalHelperTest.seedRisks();
        Host.context(Host.json("{\"userId\": 1}"));
        // One handled result, with status "1", for risk 101 and org 1, so a handled period can be
        // shown not to be recalculated.
        Host.seed("{\"tctrc_risk_run_result\": [{\"risk\": 101, \"runorg\": 1, \"startdate\": \"2025-02-01\","
                + " \"enddate\": \"2025-02-28\", \"datestring\": \"2025年02月\", \"status\": \"1\"}]}");
        parent = Host.open("tctrc_risk_run_list", new HashMap<>(), null);
    }

    private FormView open(int count, String pks) {
        Map<String, Object> params = new HashMap<>();
        params.put("count", count);
        params.put("pks", pks);
        return Host.open("tctrc_risk_run_dialog", params, parent);
    }

    /**
     * A null start leaves the start date empty, and the returned list holds only this run's
     * messages.
     */
    private static List<String> run(FormView dialog, String start, String end) {
        dialog.drainShown();
        dialog.getModel().setValue("caldate_startdate", start == null ? null : Host.date(start));
        dialog.getModel().setValue("caldate_enddate", Host.date(end));
        dialog.click("buttonap");
        return dialog.drainShown();
    }

    /**
     * Three lists calculate at once over a three-month range, and a second run over one month
     * reuses the same result rows.
     */
    @Test
    void runsTheListsAtOnceAndNamesTheHandledPeriods() {
        FormView dialog = open(3, "201,202,203");
        // Below the background threshold the log number and log link stay hidden.
        assertEquals(Arrays.asList("label count: 3", "visible false: riskrunlogbillno,queryrunlog"), dialog.getShown());
        // The handled period is refused with an error naming the risk and period, while the other
        // periods are calculated.
        assertEquals(Arrays.asList("progress progressbarap: 0%", "success: 计算成功，可前往结果列表查看。",
                "error: Burden属期为2025年02月状态为已处理，不能重新计算"), run(dialog, "2025-01-10", "2025-03-05"));
        // 0.05 is over 0.03 (risk 101), 0.03 is not, no data or a zero divisor gives "null"; risk 102's 3 is a percentage
        assertEquals(Arrays.asList("101/1/2025年02月=:0 1", "101/1/2025年01月=0.05:1 0A", "101/1/2025年03月=null:4 0A",
                "101/2/2025年01月=0.03:4 0A", "101/2/2025年02月=null:4 0A", "101/2/2025年03月=null:4 0A", "102/1/2025年01月=0.05:2 0A",
                "102/1/2025年02月=0.02:4 0A", "102/1/2025年03月=null:4 0A"), results());
        // Keys taken before re-running the first month; seeing the same keys afterwards shows the
        // run updated its rows instead of adding new ones.
        List<Object> ids = Store.all("tctrc_risk_run_result").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        run(dialog, "2025-01-01", "2025-01-31");
        assertEquals(ids, Store.all("tctrc_risk_run_result").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(11, Store.all("tctrc_handle_entity").size());
        // The check result button returns true to the parent and closes, and the parent then opens
        // the result list with all nine rows.
        dialog.click("checkresult");
        assertEquals(Arrays.asList("returned to parent: true", "closed"), dialog.drainShown());
        assertEquals("form shown: list of tctrc_risk_run_result MainNewTabPage {}", parent.drainShown().get(0));
        assertEquals(9, parent.getChildren().get(0).getList().getRows().size());
    }

    private static List<String> results() {
        return Store.all("tctrc_risk_run_result").stream().map(r -> r.getLong("risk.id") + "/" + r.getLong("runorg.id") + "/"
                + r.getString("datestring") + "=" + r.getString("result") + ":" + r.getLong("rlevel.id") + " " + r.getString("status")
                + r.getString("billstatus")).collect(Collectors.toList());
    }

    /**
     * Each period check stops the run before anything is written, leaving only the seeded row.
     */
    @Test
    void aMissingOrWrongPeriodGivesItsTip() {
        FormView dialog = open(1, "201");
        assertEquals(Arrays.asList("tip: 请输入计算期间。"), run(dialog, null, "2025-03-05"));
        assertEquals(Arrays.asList("tip: 计算期间开始时间必须≤当前时间。"), run(dialog, "2999-01-01", "2999-03-05"));
        assertEquals(Arrays.asList("tip: 计算期间开始时间必须≤结束时间。"), run(dialog, "2025-03-01", "2025-01-05"));
        assertEquals(1, Store.all("tctrc_risk_run_result").size());
    }

    @Test
    void fiftyListsRunInTheBackgroundUnderANumberedLog() throws InterruptedException {
        // Fifty lists need a code rule for the log number, so without one the dialog shows an
        // error as soon as it opens.
        assertEquals(Arrays.asList("label count: 50", "error: 请先去配置编码规则。"), open(50, "201").getShown());
        StringBuilder orgs = new StringBuilder();
        StringBuilder lists = new StringBuilder();
        StringBuilder pks = new StringBuilder();
        // Orgs 1000 to 1049 each get one run list, 2000 to 2049, for risk 101, and pks joins the
        // list keys.
        for (int i = 0; i < 50; i++) {
            orgs.append(i == 0 ? "" : ",").append("{\"id\": ").append(1000 + i).append('}');
            lists.append(i == 0 ? "" : ",").append("{\"id\": ").append(2000 + i).append(", \"risk\": 101, \"runorg\": ").append(1000 + i).append('}');
            pks.append(i == 0 ? "" : ",").append(2000 + i);
        }
        // A code rule with prefix RL and serial 7 makes the next log number RL00008.
        Host.seed("{\"bos_coderule\": [{\"billobject\": \"tctrc_risk_run_log\", \"prefix\": \"RL\", \"serial\": 7}],"
                + "\"bos_org\": [" + orgs + "], \"tctrc_risk_run_list\": [" + lists + "]}");
        FormView dialog = open(50, pks.toString());
        assertEquals("visible true: riskrunlogbillno,queryrunlog", dialog.getShown().get(1));
        assertEquals("RL00008", dialog.getModel().getValue("riskrunlogbillno"));
        assertTrue(run(dialog, "2025-01-01", "2025-01-31").contains("success: 风险正在运行中，可点击日志查看运行状态。"));
        // Waits up to 10 seconds for the background run; then 51 results exist, the seeded one
        // plus one per list for the single month.
        assertTrue(ThreadPoolsService.getInstance().awaitIdle(10000L));
        DynamicObject log = Store.all("tctrc_risk_run_log").get(0);
        assertEquals("RL00008", log.getString("billno"));
        assertEquals("2", log.getString("status"));
        assertEquals(51, Store.all("tctrc_risk_run_result").size());
        // The log button opens the run log list on the parent page.
        dialog.click("queryrunlog");
        assertEquals("form shown: list of tctrc_risk_run_log MainNewTabPage {}", parent.drainShown().get(0));
    }
}
