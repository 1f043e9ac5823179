/*
 * Scores seeded run results through a minimal subclass of AbstractRiskScoreService, opened as a
 * child of a risk analysis page. The parent's dimension, chosen values and date window decide
 * which orgs and results count. Each result is scaled by the percent its risk has in the enabled
 * analysis scheme and reported per org.
 */
package kd.taxc.tctrc.formplugin.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;
import standin.FormView;
import standin.Host;
import standin.Store;

class AbstractRiskScoreServiceTest {
    /** The small subclass that drives the base, as a scoring page would. */
    static class Score extends AbstractRiskScoreService {
        /**
         * commonHander fills the list, and each bean is rendered as org name, risk count and
         * score.
         */
        List<String> run(IFormView view) {
            List<RiskScoreInfoBean> list = new ArrayList<>();
            commonHander(view, list);
            return list.stream().map(b -> b.getOrgName() + " " + b.getRiskCount() + " " + b.getScore()).collect(Collectors.toList());
        }
    }

    private FormView parent;

    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1}"));
        Host.seed("{\"bd_industry\": [{\"id\": 71}, {\"id\": 72}], \"bos_user\": [{\"id\": 1}],"
                + "\"tctrc_risk_definition\": [{\"id\": 101}, {\"id\": 102}, {\"id\": 103}], \"bos_org\": [{\"id\": 1, \"name\": \"A\"}, {\"id\": 2, \"name\": \"A1\", \"parent\": 1}, {\"id\": 3, \"name\": \"B\"}],"
                + "\"perm_orgperm\": [{\"user\": 1, \"org\": 1}, {\"user\": 1, \"org\": 2}, {\"user\": 1, \"org\": 3}],"
                + "\"tctb_tax_main\": [{\"orgid\": 1, \"industry\": 71}, {\"orgid\": 2, \"industry\": 72}, {\"orgid\": 3, \"industry\": 71}],"
                + "\"tctrc_risk_level\": [{\"id\": 1, \"enable\": true}, {\"id\": 4, \"enable\": false}],"
                + "\"tctrc_analysis_scheme\": [{\"enable\": true, \"startdate\": \"2025-01-01\", \"enddate\": \"2025-12-31\","
                + " \"entryentity\": [{\"risk\": 101, \"percent\": 50}, {\"risk\": 102, \"percent\": 100}]},"
                + " {\"enable\": false, \"startdate\": \"2025-01-01\", \"enddate\": \"2025-12-31\", \"entryentity\": [{\"risk\": 103, \"percent\": 100}]}],"
                + "\"tctrc_risk_run_result\": [" + result(1, 101, 1, "2025-01-31", 10) + "," + result(2, 102, 1, "2025-02-28", 8) + ","
                + result(1, 103, 1, "2025-01-31", 9) + "," + result(1, 101, 4, "2025-01-31", 9) + ","
                + result(1, 101, 1, "2024-01-31", 9) + "," + result(3, 101, 1, "2025-01-31", 4) + "]}");
        // The window of 15 January to 10 February 2025 is set on the parent, which the scoring
        // page reads.
        parent = Host.open("tctrc_risk_analysis", Collections.emptyMap(), null);
        parent.getModel().setValue("startdate", Host.date("2025-01-15"));
        parent.getModel().setValue("enddate", Host.date("2025-02-10"));
    }

    private static String result(long org, long risk, long level, String end, int score) {
        return "{\"runorg\": " + org + ", \"risk\": " + risk + ", \"rlevel\": " + level + ", \"enddate\": \"" + end + "\", \"riskscore\": " + score + "}";
    }

    private List<String> score(String dimension, String field, Long... ids) {
        parent.getModel().setValue("dimension", dimension);
        // With no ids, the chosen values are an empty list.
        parent.getModel().setValue(field, Arrays.asList(ids));
        return new Score().run(Host.open("tctrc_risk_score", Collections.emptyMap(), parent));
    }

    @Test
    void scoresTheWindowsResultsOfTheChosenOrgsAndTheirChildrenForTheSchemesRisksAndLevels() {
        // Org A gets risk 101 at 50% of 10, which is 5.00. Its risk 103 result is left out because
        // only the disabled scheme has 103, its level 4 result because level 4 is disabled, and
        // its 2024 result because it lies outside the window. Child A1 comes in through parent 1,
        // with risk 102 at 100% of 8.
        assertEquals(Arrays.asList("A 1 5.00", "A1 1 8.00"), score("1", "org", 1L));
        // With no org chosen every permitted org counts, which adds B at 50% of 4 = 2.00.
        assertEquals(Arrays.asList("A 1 5.00", "A1 1 8.00", "B 1 2.00"), score("1", "org"));
    }

    @Test
    void anotherDimensionKeepsTheTaxOrgsOfTheChosenValues() {
        // Industry 71 is held by orgs 1 and 3 in tctb_tax_main, so A and B are scored and A1 is
        // not.
        assertEquals(Arrays.asList("A 1 5.00", "B 1 2.00"), score("2", "industry", 71L));
    }

    @Test
    void aPageWithoutParentOrDatesIsRefused() {
        // A scoring page with no parent is refused, and so is a window with no end date.
        assertEquals("不存在父页面。", assertThrows(KDBizException.class,
                () -> new Score().run(Host.open("tctrc_risk_score", Collections.emptyMap(), null))).getMessage());
        parent.getModel().setValue("enddate", null);
        assertEquals("查询范围时间不正确。", assertThrows(KDBizException.class, () -> score("1", "org")).getMessage());
    }
}
