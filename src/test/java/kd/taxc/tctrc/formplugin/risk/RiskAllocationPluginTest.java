/*
 * Drives the risk assignment form tctrc_risk_assign through FormView instances opened by Host. The
 * tests check how the form picks its org, which plans it refuses to save, what its pickers offer,
 * how the selected plan card stays in step with the header fields, and that a saved scheme yields
 * run lists and calculated results. Every test starts from the org tree, tax main records, org
 * attributes, risk levels and definitions written by seed(), and Store is reset first so no rows
 * carry over. Each test then grants org permissions through permit() before opening the form,
 * because both the chosen org and the picker contents depend on them.
 */
package kd.taxc.tctrc.formplugin.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.DateUtils;
import standin.FormView;
import standin.Host;
import standin.Store;

class RiskAllocationPluginTest {
    /**
     * Plan row template whose three placeholders are the plan name, a JSON array of sharing org
     * ids and a JSON array of risk rows; for example "A", "[3]" and one row with riskid 101 give a
     * plan A sharing org 3 with risk 101.
     */
    private static final String PLAN = "{\"name\": \"%s\", \"subentryentity\": [{\"mulsharingorg\": %s}], \"riskentity\": %s}";

    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1, \"orgId\": 1}"));
        // Org 1 heads the tree with 2 and 3 below it and 4 below 2; org 5 has no tax main record,
        // and org 4's tax main status is "0" where the others have "1". Attribute 22, grouped with
        // 21 under group 11, is carried by orgs 2 and 4, while 23 sits in group 12. Only risk 101
        // has a formula, a 0.03 benchmark and level 1, and 103 lacks the enable flag.
        Host.seed("{\"bos_user\": [{\"id\": 1}], \"bos_org\": [{\"id\": 1, \"number\": \"G00\", \"name\": \"HQ\"},"
                + " {\"id\": 2, \"number\": \"N01\", \"name\": \"North\", \"parent\": 1}, {\"id\": 3, \"number\": \"S01\", \"name\": \"South\", \"parent\": 1},"
                + " {\"id\": 4, \"number\": \"N02\", \"name\": \"Depot\", \"parent\": 2}, {\"id\": 5, \"number\": \"X\", \"name\": \"Not tax\"}],"
                + "\"bos_org_attr_group\": [{\"id\": 11, \"longnumber\": \"org-attribute001\"}, {\"id\": 12, \"longnumber\": \"org-attribute002\"}],"
                + "\"bos_org_attr\": [{\"id\": 21, \"group\": 11}, {\"id\": 22, \"group\": 11}, {\"id\": 23, \"group\": 12}],"
                + "\"tctb_tax_main\": [{\"orgid\": 1, \"status\": \"1\"}, {\"orgid\": 2, \"status\": \"1\", \"orgattr\": [22]},"
                + " {\"orgid\": 3, \"status\": \"1\"}, {\"orgid\": 4, \"status\": \"0\", \"orgattr\": [22]}],"
                + "\"tctrc_risk_level\": [{\"id\": 1}, {\"id\": 4}],"
                + "\"tctrc_risk_definition\": [{\"id\": 101, \"risktype\": \"1\", \"caltype\": \"month\", \"formula\": \"${VAT} / ${INCOME}\","
                + " \"bmvalue\": 0.03, \"risklevel\": 1, \"enable\": true}, {\"id\": 102, \"risktype\": \"1\", \"enable\": true}, {\"id\": 103}]}");
    }

    /**
     * Writes one perm_orgperm row for user 1 per org id, in argument order; calling it with no ids
     * grants nothing.
     */
    private static void permit(long... orgIds) {
        for (long orgId : orgIds) {
            Host.seed("{\"perm_orgperm\": [{\"user\": 1, \"org\": " + orgId + "}]}");
        }
    }

    private static FormView open(Object orgId) {
        // A null org passes no orgid parameter, so the form makes its own choice; current()
        // returns whichever view is shown now, which matters once the form reloads itself in
        // place.
        return Host.open("tctrc_risk_assign", orgId == null ? Collections.emptyMap() : Collections.singletonMap("orgid", orgId), null).current();
    }

    private static FormView lastChild(FormView view) {
        // The newest child is the picker or page just opened; the view must already have a child,
        // or the index is -1 and get fails.
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Keys are cast to Long, so this fits only rows whose primary keys are Long.
        return rows.stream().map(r -> (Long) r.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Save writes run lists for the chosen sharing org and for every org carrying the chosen
     * attribute, then a background calculation fills the results.
     */
    @Test
    void aSavedSchemeWritesAndCalculatesTheRunListsOfItsSharingOrgs() throws Exception {
        // Org 3 gets INCOME 1000 and VAT 50 for the whole previous month, so risk 101's formula
        // gives 50 / 1000 = 0.05, above its 0.03 benchmark.
        permit(1, 2, 3, 4);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String period = "\"org\": 3, \"usetype\": \"0\", \"startdata\": \"" + f.format(DateUtils.getFirstDateOfMonth(month.getTime()))
                + "\", \"enddata\": \"" + f.format(DateUtils.getLastDateOfMonth(month.getTime())) + "\"";
        Host.seed("{\"tdm_element_result\": [{" + period + ", \"element\": \"INCOME\", \"value\": \"1000\"}, {" + period
                + ", \"element\": \"VAT\", \"value\": \"50\"}]}");
        FormView view = open(null);
        // With no scheme for the org, the empty-state panels show and the plan panels stay hidden.
        assertEquals(Arrays.asList("visible true: flexnodata,planflex", "visible false: flexdata,planentity"), view.drainShown());
        view.invokeOperation("newplan");
        assertEquals("共享方案名", view.getModel().getValue("planname"));
        view.getModel().setValue("mulsharingorg", Arrays.asList(3L));
        // Attribute 22 pulls in orgs 2 and 4 besides the directly chosen org 3.
        view.getModel().setValue("mulsharingorgattr", Arrays.asList(22L));
        view.invokeOperation("selectrisk");
        lastChild(view).pick(101L);
        // Drops the picker messages so the next assertion sees only what save shows.
        view.drainShown();
        view.invokeOperation("save");
        assertEquals(Collections.emptyList(), view.drainShown());
        // Waits up to 20 seconds for the background calculation; reading results earlier could see
        // only part of them.
        assertTrue(ThreadPoolsService.getInstance().awaitIdle(20000L));
        DynamicObject scheme = Store.all("tctrc_risk_assign").get(0);
        // No org was passed and the login org 1 is permitted, so the scheme belongs to org 1.
        assertEquals(1L, scheme.getLong("org_id"));
        // The directly chosen org 3 comes first, then the attribute orgs 2 and 4.
        assertEquals(Arrays.asList(3L, 2L, 4L), Store.all("tctrc_risk_run_list").stream().map(r -> r.getLong("runorg_id")).collect(Collectors.toList()));
        assertEquals(36, Store.all("tctrc_risk_run_result").size());
        // Org 3's result for the first day of the previous month is the one period seeded with
        // element values.
        DynamicObject hit = BusinessDataServiceHelper.loadSingle("tctrc_risk_run_result", "id", new QFilter[]{
            new QFilter("runorg", "=", 3L).and("startdate", "=", DateUtils.getFirstDateOfMonth(month.getTime()))});
        assertEquals("0.05", hit.getString("result"));
        assertEquals(1L, hit.getLong("rlevel_id"));
    }

    /**
     * Covers the org choice when the form opens and the in-place reload when the header org
     * changes.
     */
    @Test
    void theOrgIsThePassedOrLoginOrgWhenPermittedElseTheFirstPermittedAndItsSchemeOpens() {
        // Org 1 is left unpermitted, so passing it exercises the fallback.
        permit(3, 4, 2);
        Host.seed("{\"tctrc_risk_assign\": [{\"id\": 70, \"org\": 2}]}");
        Host.context(Host.json("{\"userId\": 1, \"orgId\": 3}"));
        assertEquals(3L, ((DynamicObject) open(null).getModel().getValue("org")).getPkValue());
        // The passed org 1 is not permitted, and the form settles on org 2 rather than the login
        // org 3.
        assertEquals(2L, ((DynamicObject) open(1L).getModel().getValue("org")).getPkValue());
        // An org id given as a string is accepted and opens scheme 70, stored for org 2.
        FormView edit = open("2");
        assertEquals(70L, edit.getModel().getDataEntity().getPkValue());
        edit.drainShown();
        // Changing the header org reloads the form in place with orgid 3; org 3 has no scheme, so
        // the reloaded model holds an unsaved entity with key 0.
        edit.getModel().setValue("org", 3L);
        FormView other = edit.current();
        assertEquals("form shown: tctrc_risk_assign InCurrentForm {orgid=3}", edit.drainShown().get(0));
        assertEquals(0L, other.getModel().getDataEntity().getPkValue());
        // With no rows at all the user has no permitted org, so the org stays empty and no child
        // form opens.
        Store.reset();
        FormView none = open(null);
        assertNull(none.getModel().getValue("org"));
        assertTrue(none.getChildren().isEmpty());
    }

    /**
     * Each save meets one check after the previous one is fixed, and no refused save changes the
     * stored scheme.
     */
    @Test
    void saveIsRefusedForAnOrgNotEnabledAndForEachFaultyPlan() {
        permit(2, 4);
        // Org 4 gets a valid plan; org 2 gets two plans both named A, the second with no sharing
        // orgs and no risks.
        Host.seed("{\"tctrc_risk_assign\": [{\"org\": 4, \"planentity\": [" + String.format(PLAN, "A", "[3]", "[{\"riskid\": 101}]") + "]},"
                + " {\"org\": 2, \"planentity\": [" + String.format(PLAN, "A", "[3]", "[{\"riskid\": 101}]") + ", "
                + String.format(PLAN, "A", "[]", "[]") + "]}]}");
        // Org 4's tax main status is "0", so the save is cancelled before any plan is checked.
        assertEquals(Arrays.asList("tip: Depot尚未启用。", "operation save cancelled"), save(open(4L)));
        FormView view = open(2L);
        assertEquals("tip: 方案名称“A”存在重复，请修改。", save(view).get(0));
        // Renaming the second plan removes the duplicate name and exposes its empty sharing
        // settings.
        view.getModel().setValue("name", "B", 1);
        assertEquals("tip: 方案“B”配置有误，共享税务组织和共享组织属性都为空，请至少选择一个共享税务组织或者共享组织属性。", save(view).get(0));
        // Giving plan B a sharing org moves the failure on to its empty risk list.
        view.getModel().setValue("mulsharingorg", Arrays.asList(4L), 0, 1);
        assertEquals("tip: 方案“B”配置有误，风险列表为空，请至少选择一条风险。", save(view).get(0));
        // An empty name is reported by position, counting plans from 1.
        view.getModel().setValue("name", "", 0);
        assertEquals("tip: 第1个方案名称为空，请修改。", save(view).get(0));
        // Index 1 is org 2's scheme in seed order; it still holds both plans, the first named A.
        assertEquals(2, Store.all("tctrc_risk_assign").get(1).getDynamicObjectCollection("planentity").size());
        assertEquals("A", Store.all("tctrc_risk_assign").get(1).getDynamicObjectCollection("planentity").get(0).getString("name"));
    }

    /**
     * Drains first so only the messages of this save are returned.
     */
    private static List<String> save(FormView view) {
        view.drainShown();
        view.invokeOperation("save");
        return view.drainShown();
    }

    @Test
    void thePickersOfferPermittedTaxOrgsTheOrgsSubordinatesAndTheOrgAttributes() {
        // Org 5 is permitted but has no tax main record, and org 3 is not permitted.
        permit(1, 2, 4, 5);
        FormView view = open(2L);
        view.invokeOperation("newplan");
        view.f7("org", 0);
        // The org picker lists the permitted orgs with a tax main record, including 4 even though
        // its status is "0".
        assertEquals(Arrays.asList(1L, 2L, 4L), ids(lastChild(view).getList().getRows()));
        view.f7("mulsharingorg", 0);
        // For org 2 the sharing picker offers org 2 itself and its subordinate 4.
        assertEquals(Arrays.asList(2L, 4L), ids(lastChild(view).getList().getRows()));
        view.f7("mulsharingorgattr", 0);
        // Only attributes of group 11 are offered, so 23 from group 12 is left out.
        assertEquals(Arrays.asList(21L, 22L), ids(lastChild(view).getList().getRows()));
        // With no org selected, opening the sharing picker shows an error and cancels the picker.
        Store.reset();
        FormView none = open(null);
        none.invokeOperation("newplan");
        none.drainShown();
        none.f7("mulsharingorg", 0);
        assertEquals(Arrays.asList("error: 请先选中税务组织。", "picker cancelled: mulsharingorg"), none.drainShown());
    }

    @Test
    void theCardsNameAndRisksFollowTheSelectedCardAcrossARefresh() {
        permit(1, 2, 3);
        Host.seed("{\"tctrc_risk_assign\": [{\"org\": 1, \"planname\": \"A\", \"planentity\": [" + String.format(PLAN, "A", "[2]", "[{\"riskid\": 101}]")
                + ", " + String.format(PLAN, "B", "[3]", "[{\"riskid\": 102}]") + "]}]}");
        FormView view = open(null);
        // Selecting the second card copies its name B into the header.
        view.selectRow("planentity", 1);
        assertEquals("B", view.getModel().getValue("planname"));
        view.invokeOperation("refresh");
        assertEquals("B", view.getModel().getValue("planname"));
        view.drainShown();
        view.invokeOperation("selectrisk");
        // The picker preselects the card's current risk 102 and lists 101 and 102; 103, lacking
        // the enable flag, is absent.
        assertTrue(lastChild(view).getShown().contains("preselected rows: [102]"));
        assertEquals(Arrays.asList(101L, 102L), ids(lastChild(view).getList().getRows()));
        lastChild(view).pick(101L);
        // Picking 101 replaces the second card's risk, not a risk of the first card.
        assertEquals(101L, view.getModel().getEntryRowEntity("planentity", 1).getDynamicObjectCollection("riskentity").get(0).getLong("riskid_id"));
        view.getModel().setValue("planname", "");
        // Clearing the header name writes the default name back into the selected card.
        assertEquals("共享方案名", view.getModel().getEntryRowEntity("planentity", 1).getString("name"));
        view.drainShown();
        view.hyperLink("riskentity", "risknumber", 0);
        assertEquals("form shown: tctrc_risk_definition #101 MainNewTabPage {}", view.drainShown().get(0));
    }
}
