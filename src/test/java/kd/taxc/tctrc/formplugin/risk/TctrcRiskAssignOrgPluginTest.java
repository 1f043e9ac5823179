/*
 * Tests the org picking list tctrc_risk_assign_org. Its tree shows the bos_org hierarchy under an
 * all node with id -1, and its rows are bos_org_structure records, 301 to 304 for orgs 1 to 4.
 * Tree clicks, the search buttons and the taxpayer type and org attribute query fields narrow or
 * focus the list. Save returns the selected row keys to the parent and then closes.
 */
package kd.taxc.tctrc.formplugin.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.Store;

class TctrcRiskAssignOrgPluginTest {
    private static final String FORM = "tctrc_risk_assign_org";

    @BeforeEach
    void seed() {
        Store.reset();
        // Taxpayer type is "1" for orgs 1 and 3, "2" for org 2 and absent for org 4; attribute 22
        // is on orgs 2 and 4 and 21 on org 3.
        Host.seed("{\"bos_org\": [{\"id\": 1, \"number\": \"G00\", \"name\": \"HQ\"}, {\"id\": 2, \"number\": \"N01\", \"name\": \"North\", \"parent\": 1},"
                + " {\"id\": 3, \"number\": \"S01\", \"name\": \"South\", \"parent\": 1}, {\"id\": 4, \"number\": \"N02\", \"name\": \"Depot\", \"parent\": 2}],"
                + "\"bos_org_structure\": [{\"id\": 301, \"org\": 1}, {\"id\": 302, \"org\": 2}, {\"id\": 303, \"org\": 3}, {\"id\": 304, \"org\": 4}],"
                + "\"bos_org_attr\": [{\"id\": 21}, {\"id\": 22}],"
                + "\"tctb_tax_main\": [{\"orgid\": 1, \"taxpayertype\": \"1\"}, {\"orgid\": 2, \"taxpayertype\": \"2\", \"orgattr\": [22]},"
                + " {\"orgid\": 3, \"taxpayertype\": \"1\", \"orgattr\": [21]}, {\"orgid\": 4, \"orgattr\": [22]}]}");
    }

    private static List<Object> rows(FormView view) {
        return view.getList().getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Clicking node 2 keeps North and its child Depot, save needs a selected row, and the all node
     * -1 brings back every row.
     */
    @Test
    void aNodeLimitsTheListToItselfAndItsChildrenAndSaveReturnsTheSelectedRows() {
        FormView view = Host.openList(FORM, Collections.singletonMap("title", "Pick"), null);
        // The title parameter fills the title label, and close stays hidden outside view mode.
        assertEquals(Arrays.asList("tree treeviewap: 全部(-1)[HQ(1)[North(2)[Depot(4)], South(3)]]", "label title: Pick",
                "visible false: close", "list billlistap: 4 rows"), view.drainShown());
        view.treeNodeClick("treeviewap", "2");
        assertEquals(Arrays.asList(302L, 304L), rows(view));
        view.drainShown();
        view.click("save");
        assertEquals(Arrays.asList("message: 没有选中行"), view.drainShown());
        view.getList().select(304L);
        view.click("save");
        assertEquals(Arrays.asList("returned to parent: [304]", "closed"), view.drainShown());
        FormView fresh = Host.openList(FORM, Collections.emptyMap(), null);
        fresh.treeNodeClick("treeviewap", "3");
        fresh.treeNodeClick("treeviewap", "-1");
        assertEquals(4, rows(fresh).size());
        fresh.drainShown();
        fresh.click("concel");
        assertEquals(Arrays.asList("closed"), fresh.drainShown());
    }

    /**
     * Search trims the text and ignores case, so " n0 " matches N01 and N02: next goes from North
     * to Depot and then past the end, and before returns to North. After a search with no match,
     * next has nothing to step through and asks for a search first.
     */
    @Test
    void searchFocusesTheOrgsMatchingCodeOrNameOneAfterAnother() {
        FormView view = Host.openList(FORM, Collections.emptyMap(), null);
        view.drainShown();
        view.search("entitysearchap", " n0 ");
        view.click("searchnext");
        view.click("searchnext");
        view.click("searchbefore");
        view.search("entitysearchap", "sOUth");
        view.search("entitysearchap", "zz");
        view.click("searchnext");
        assertEquals(Arrays.asList("tree treeviewap focus: 2 North", "tree treeviewap focus: 4 Depot", "tip: 已经是最后一个。",
                "tree treeviewap focus: 2 North", "tree treeviewap focus: 3 South", "tip: 没有编码或名称含“zz”的组织。",
                "tip: 请先输入编码或名称搜索。"), view.drainShown());
    }

    /**
     * Taxpayer types are comma separated with the empty part ignored, so "1,,2" keeps orgs 1, 2
     * and 3. Adding attribute 22 keeps only org 2, and type "1" then excludes it too.
     */
    @Test
    void theQueryFieldsLimitTheListToTheTaxOrgsMatchingThemAll() {
        FormView view = Host.openList(FORM, Collections.emptyMap(), null);
        view.getModel().setValue("taxpayertype", "1,,2");
        assertEquals(Arrays.asList(301L, 302L, 303L), rows(view));
        view.getModel().setValue("orgattr", Arrays.asList(22L));
        assertEquals(Arrays.asList(302L), rows(view));
        view.getModel().setValue("taxpayertype", "1");
        assertTrue(rows(view).isEmpty());
    }

    /**
     * The view status is set on a ListShowParameter and the view is started directly instead of
     * through Host.openList.
     */
    @Test
    void viewModeHidesTheTreeCancelAndSave() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(FORM);
        parameter.setStatus(OperationStatus.VIEW);
        FormView view = new FormView(parameter, null).start();
        assertTrue(view.getShown().contains("visible false: flexpanelap3,splitpanelap_left,btncancel,save"));
        assertTrue(view.getShown().contains("visible true: close"));
    }
}
