/*
 * Opens the risk result detail page for run result 501 and checks its fields, history and buttons,
 * and its undo, recal, handle, transmit, submit, audit and unaudit operations. It also checks its
 * sampling rule panel, the sampling list it embeds and the handle record list with its contact
 * operation. The shared seed gives risk 21 of org 10 a result with status "1", two sampling
 * records and three handle rows. The helpers open a fresh detail page, run one operation on it,
 * and read or change result 501 in Store between pages.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The risk result detail page (through RiskSampleResultPlugin), its sampling list and the handle record list. */
class RiskResultDetailPluginsTest {
    private static final String DETAIL = "tctrc_risk_sample_result";

    /**
     * Records 601 and 602 sample fields 701 and 702 of data source 700, whose rows are element
     * results 801 and 802. The handle rows are one sdjs row and two rgcl rows.
     */
    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1, \"orgId\": 10}"));
        Host.seed("{\"bos_user\": [{\"id\": 1, \"name\": \"Li\"}, {\"id\": 2, \"name\": \"Wang\", \"useropenid\": \"oid-wang\"}],"
                + "\"bos_org\": [{\"id\": 10, \"name\": \"North\"}], \"perm_orgperm\": [{\"user\": 1, \"org\": 10}],"
                + "\"bd_attachment\": [{\"id\": 911}, {\"id\": 912}], \"bd_taxtype\": [{\"id\": 31, \"name\": \"VAT\"}, {\"id\": 32, \"name\": \"CIT\"}],"
                + "\"tctrc_label\": [{\"id\": 41, \"name\": \"Invoices\"}],"
                + "\"tctrc_risk_level\": [{\"id\": 1, \"name\": \"High\"}, {\"id\": 9, \"name\": \"Watch list\"}],"
                + "\"tdm_element_result\": [{\"id\": 801, \"name\": \"Inv 12\", \"value\": \"150\"}, {\"id\": 802, \"name\": \"Inv 31\", \"value\": \"240\"}],"
                + "\"tctb_custom_datasource\": [{\"id\": 700, \"name\": \"bos_org\", \"subname\": \"tdm_element_result\", \"ischild\": false,"
                + " \"entryentity\": [{\"id\": 701, \"fieldname\": \"name\", \"bizsubname\": \"Doc\"}, {\"id\": 702, \"fieldname\": \"value\", \"bizsubname\": \"Amount\"}]}],"
                + "\"tctrc_risk_definition\": [{\"id\": 21, \"number\": \"R021\", \"name\": \"Large invoices\", \"risktype\": \"3\","
                + " \"caltype\": \"month\", \"enable\": true, \"risklevel\": 1, \"taxtypemul\": [31, 32], \"labelentity\": [{\"labelid\": 41}],"
                + " \"policies\": [{\"policiesname\": \"Art. 5\", \"policiesurl\": \"https://example.com/a5\", \"policyarticles\": \"Match contracts.\"}]}],"
                + "\"tctrc_risk_run_result\": [{\"id\": 501, \"risk\": 21, \"runorg\": 10, \"startdate\": \"2026-01-01\", \"enddate\": \"2026-01-31\","
                + " \"datestring\": \"2026-01\", \"caltype\": \"month\", \"runtime\": \"2026-02-01 08:30:00\", \"json\": \"[1]\", \"rlevel\": 1,"
                + " \"riskdesc\": \"Two invoices\", \"status\": \"1\", \"billstatus\": \"A\"}],"
                + "\"tctrc_result_records\": [{\"id\": 601, \"resultid\": 501, \"fieldid\": \"701,702\", \"exist\": \"1\", \"title\": \"Large\","
                + " \"text\": \"> 100\", \"entryentity\": [{\"index\": \"801\", \"key\": \"name\", \"value\": \"Inv 12\"}]},"
                + " {\"id\": 602, \"resultid\": 501, \"fieldid\": \"702\", \"exist\": \"0\", \"title\": \"Contract\", \"text\": \"signed\","
                + " \"entryentity\": [{\"index\": \"802\", \"key\": \"name\", \"value\": \"Inv 31\"}]}],"
                + "\"tctrc_handle_entity\": [{\"id\": 951, \"resultid\": 501, \"type\": \"sdjs\", \"handler\": 2},"
                + " {\"id\": 952, \"resultid\": 501, \"type\": \"rgcl\", \"result\": \"transmit\", \"handler\": 1, \"time\": \"2026-02-02\", \"attachmentfield\": [912]},"
                + " {\"id\": 953, \"resultid\": 501, \"type\": \"rgcl\", \"result\": \"handled\", \"handler\": 2, \"time\": \"2026-02-04\", \"attachmentfield\": [911]}]}");
    }

    /**
     * Copies the extra parameters so an immutable map can be passed, then adds resultid 501.
     */
    private static FormView open(Map<String, Object> extra) {
        Map<String, Object> params = new HashMap<>(extra);
        params.put("resultid", 501L);
        return Host.open(DETAIL, params, null);
    }

    /**
     * Opens a fresh detail page and drains the opening messages before running the operation, so
     * getShown afterwards holds only the operation's messages.
     */
    private static FormView operate(String key) {
        FormView view = open(Collections.emptyMap());
        view.drainShown();
        view.invokeOperation(key);
        return view;
    }

    private static DynamicObject result() {
        return Store.find("tctrc_risk_run_result", 501L);
    }

    /**
     * Changes one field of result 501 and saves it, so the next page opened reads the change.
     */
    private static void set(String field, Object value) {
        DynamicObject result = result();
        result.set(field, value);
        Store.save(result);
    }

    @Test
    void theDetailPageShowsTheResultItsHistoryAndTheButtonsOfItsStatuses() {
        FormView view = open(Collections.emptyMap());
        DynamicObject data = view.getModel().getDataEntity();
        // Tax types 31 and 32 are joined with ";". The month cycle and level 1 show as their fixed
        // texts, and the period comes from datestring.
        assertEquals("Large invoices|North|2026-01|VAT;CIT|R021|月度|2026-02-01 08:30:00|高风险|Two invoices", Arrays.stream(
                "riskname,orgname,period,taxtypename,number,calcycle,mofifytime,risklevel,riskdescall".split(","))
                .map(data::getString).collect(Collectors.joining("|")));
        List<DynamicObject> history = data.getDynamicObjectCollection("handlentryentity");
        // Only the two rgcl rows form the history, newest first: 953 of 2026-02-04 comes before
        // 952 of 2026-02-02.
        assertEquals("handled,transmit", history.stream().map(r -> r.getString("result")).collect(Collectors.joining(",")));
        assertEquals(1, history.get(0).getDynamicObjectCollection("attachmentfield").size());
        assertTrue(history.get(1).getDynamicObjectCollection("attachmentfield").isEmpty());
        List<String> shown = view.getShown();
        // Status "1" shows the handled label and the undo, submit, transmit and recal buttons, and
        // leaves evaluate visible.
        assertTrue(shown.containsAll(Arrays.asList("visible true: handled", "visible true: undo", "visible true: submit,transmit,recal")));
        assertFalse(shown.contains("visible false: evaluate"));
        set("risk", null);
        // Without a risk, the org and period still load and the risk name is empty.
        assertEquals("North|2026-01|", Arrays.stream("orgname,period,riskname".split(","))
                .map(open(Collections.emptyMap()).getModel().getDataEntity()::getString).collect(Collectors.joining("|")));
    }

    @Test
    void aCustomLevelShowsItsNameAndTheOpeningPlaceOrADoneEvaluationHidesButtons() {
        set("rlevel", 9L);
        // A done evaluation (processstate "2") by user 1 of risk 21 for result 501 hides the
        // evaluate button. Rlevel 9 is not a fixed level, so its level name is read from
        // tctrc_risk_level.
        Host.seed("{\"tctrc_risk_evaluation\": [{\"creator\": 1, \"riskcode\": 21, \"riskresultfid\": \"501\", \"processstate\": \"2\"}]}");
        FormView view = open(Collections.singletonMap("checkisopenbyworkflow", "true"));
        assertEquals("Watch list", view.getModel().getValue("risklevel"));
        assertTrue(view.getShown().containsAll(Arrays.asList("visible false: evaluate", "visible false: handle,submit,audit")));
        // Opened with a summary approval form as its parent, the page hides every action button.
        FormView parent = Host.open("tctrc_riskresult_hzsp", Collections.emptyMap(), null);
        FormView child = Host.open(DETAIL, Collections.singletonMap("resultid", 501L), parent);
        assertTrue(child.getShown().contains("visible false: evaluate,transmit,recal,handle,undo,submit,audit"));
        set("rlevel", 4L);
        // Level 4 hides all status labels and the handle, transmit and undo buttons, but keeps
        // recal.
        assertTrue(open(Collections.emptyMap()).getShown().containsAll(Arrays.asList(
                "visible false: waitstatus,transmitting,handled,processing", "visible false: handle,transmit,undo", "visible true: recal")));
    }

    @Test
    void undoAsksThenSetsToDoAndWritesACancelRecordButRefusesAResultToDo() {
        // Undo asks first. Yes sets status "0", writes a qxcl handle record of type rgcl by user 1
        // holding the result's json, and refreshes the page. A later undo on the status "0" result
        // is refused.
        FormView view = operate("undo");
        assertTrue(view.drainShown().get(0).startsWith("confirm: "));
        view.answer(MessageBoxResult.Yes);
        assertEquals("0", result().getString("status"));
        DynamicObject record = Store.all("tctrc_risk_result_handle").stream().filter(r -> "qxcl".equals(r.getString("result"))).findFirst().get();
        assertEquals("rgcl|1|[1]", record.getString("handletype") + "|" + record.getLong("handler.id") + "|" + record.getString("riskresult"));
        assertTrue(view.getShown().contains("page refreshed"));
        assertEquals(Collections.singletonList("error: “待处理”状态的风险结果无需取消处理。"), operate("undo").getShown());
    }

    @Test
    void recalNeedsTheOrgAndAnEnabledRiskThenRecalculatesAndLogs() {
        // The checks run in order: org permission first, then an enabled risk. Once both pass, a
        // risk without rules writes a failure text into riskdesc, and the success log entry still
        // carries the risk number R021.
        Host.context(Host.json("{\"userId\": 2}"));
        assertEquals("error: 当前用户没有该组织的权限。", operate("recal").getShown().get(0));
        Host.context(Host.json("{\"userId\": 1}"));
        DynamicObject risk = Store.find("tctrc_risk_definition", 21L);
        risk.set("enable", false);
        Store.save(risk);
        assertEquals("error: 当前指标已禁用。", operate("recal").getShown().get(0));
        risk.set("enable", true);
        Store.save(risk);
        set("status", "0");
        assertTrue(operate("recal").getShown().contains("page refreshed"));
        assertEquals("计算失败：风险未配置规则", result().getString("riskdesc"));
        assertEquals("R021 重新计算成功", Store.all("bos_operatelog").get(0).getString("opdescription"));
    }

    @Test
    void recalculatingASamplingRiskSamplesTheOrgsDataSourceRowsThatMeetEachRule() {
        // Template of one sampling rule. fieldid lists the fields to record and exist is "1" or
        // "0". json_tag compares one field with either a value or another field.
        String rule = "{\"fieldid\": \"%s\", \"exist\": \"%s\", \"json_tag\": \"[{\\\"element\\\": {\\\"id\\\": \\\"%s\\\"},"
                + " \\\"operator\\\": \\\"%s\\\", \\\"contrastValue\\\": %s}]\"}";
        // Rule 1 records name and value of org 10 rows whose value is over 100, that is 801 (150)
        // and 802 (240) but not 803 (90) or 804 of org 20. Rule 2 records only the name of rows
        // whose name equals field 703, here 803 alone.
        Host.seed("{\"tctb_custom_datasource\": [{\"id\": 700, \"name\": \"bos_org\", \"subname\": \"tdm_element_result\", \"ischild\": false,"
                + " \"entryentity\": [{\"id\": 701, \"fieldname\": \"name\"}, {\"id\": 702, \"fieldname\": \"value\"}, {\"id\": 703, \"fieldname\": \"element\"}]}],"
                + "\"tdm_element_result\": [{\"id\": 801, \"org\": 10, \"name\": \"Inv 12\", \"value\": \"150\"},"
                + " {\"id\": 802, \"org\": 10, \"name\": \"Inv 31\", \"value\": \"240\"}, {\"id\": 803, \"org\": 10, \"name\": \"Inv 40\", \"value\": \"90\", \"element\": \"Inv 40\"},"
                + " {\"id\": 804, \"org\": 20, \"name\": \"Inv 77\", \"value\": \"500\", \"element\": \"Inv 77\"}],"
                + "\"tctrc_risk_definition\": [{\"id\": 21, \"risktype\": \"3\", \"caltype\": \"month\", \"enable\": true, \"risklevel\": 1, \"ruleentity\": ["
                + String.format(rule, "701,702", "1", "702", ">", "{\\\"value\\\": \\\"100\\\"}") + ","
                + String.format(rule, "701", "0", "701", "=", "{\\\"element\\\": {\\\"id\\\": \\\"703\\\"}}") + "]}]}");
        set("status", "0");
        operate("recal");
        // The rules are not met as a whole, so riskdesc takes the not-matching text.
        assertEquals("不符合风险规则", result().getString("riskdesc"));
        // Each record keeps one entry per sampled row and field, in row order.
        assertEquals(Arrays.asList("801 name Inv 12", "801 value 150", "802 name Inv 31", "802 value 240", "803 name Inv 40"),
                Store.all("tctrc_result_records").stream().flatMap(r -> r.getDynamicObjectCollection("entryentity").stream())
                        .map(e -> e.getString("index") + " " + e.getString("key") + " " + e.getString("value")).collect(Collectors.toList()));
        // The reopened detail lists the rows of the first record, 801 and 802.
        assertEquals(Arrays.asList(801L, 802L), rowIds(open(Collections.emptyMap())));
    }

    @Test
    void handleAndTransmitOpenTheirPagesOnlyForTheRightUserAndStatus() {
        set("status", "2");
        set("transmit", 2L);
        // With status "2" and user 2 as the transmit user, user 1 can neither handle nor transmit,
        // while user 2 opens both modal forms.
        assertEquals("error: “转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。", operate("handle").getShown().get(0));
        assertEquals("error: “转交中”状态的风险结果只有转交后的处理人可以再转交。", operate("transmit").getShown().get(0));
        Host.context(Host.json("{\"userId\": 2}"));
        assertTrue(operate("handle").getShown().get(0).startsWith("form shown: tctrc_risk_result_handle Modal"));
        assertTrue(operate("transmit").getShown().get(0).startsWith("form shown: tctrc_risk_transmit Modal"));
    }

    @Test
    void billStatusGoesThroughSubmitAuditAndBackUnlessASummaryBillHoldsIt() {
        // Submit then audit takes the bill status from A to C.
        operate("submit");
        operate("audit");
        assertEquals("C", result().getString("billstatus"));
        // Unauditing removes 501 from the audited summary bill 77 and returns the result to A.
        Host.seed("{\"tctrc_riskresult_hzsp\": [{\"id\": 77, \"billstatus\": \"C\", \"entryentity\": [{\"billid\": 501}]}]}");
        assertEquals("success: 反审核成功。", operate("unaudit").getShown().get(0));
        assertEquals("A", result().getString("billstatus"));
        assertTrue(Store.find("tctrc_riskresult_hzsp", 77L).getDynamicObjectCollection("entryentity").isEmpty());
        set("status", "0");
        assertEquals("tip: “待处理”或“转交中”的风险结果不能提交。", operate("submit").getShown().get(0));
        // A summary bill in status B that holds 501 refuses submit with its own error rather than
        // the status tip, and the bill status stays A.
        Host.seed("{\"tctrc_riskresult_hzsp\": [{\"billstatus\": \"B\", \"entryentity\": [{\"billid\": 501}]}]}");
        assertEquals("error: 已生成汇总审批单，请在汇总审批单进行操作。", operate("submit").getShown().get(0));
        assertEquals("A", result().getString("billstatus"));
    }

    @Test
    void theSamplingDetailBuildsTheRulesAndShowsTheSelectedRecordsRows() {
        FormView view = open(Collections.emptyMap());
        // Record 601 starts selected with the blue border and the exist heading. Record 602
        // follows after a joining label, with a grey border and the not-exist heading.
        assertEquals("custom controls: sampleitemriskstandard [FlexPanelApEntityRow_601 [flexpanelapentityrowrecord_601 (1px solid #5582f3)"
                + " [\"存在以下情况时判定为风险：\", 0FlexPanelApEntity [\"Large\", \"> 100\"]]], FlexPanelApEntityRow_602 [\"且\","
                + " flexpanelapentityrowrecord_602 (1px solid #d7d7e5) [\"不存在以下情况时判定为风险：\", 1FlexPanelApEntity [\"Contract\", \"signed\"]]]]",
                view.getShown().get(0));
        // The embedded list shows only the rows whose ids are the entry indexes of the selected
        // record, here 801.
        assertEquals(Collections.singletonList(801L), rowIds(view));
        view.click("flexpanelapentityrowrecord_602");
        assertEquals(Collections.singletonList(802L), rowIds(view));
        // Clicking the already selected record opens no further list, so the view keeps two
        // children.
        view.click("flexpanelapentityrowrecord_602");
        assertEquals(2, view.getChildren().size());
    }

    /**
     * Reads the row ids of the last child, which is the list opened most recently.
     */
    private static List<Object> rowIds(FormView view) {
        BillList list = view.getChildren().get(view.getChildren().size() - 1).getList();
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void theSamplingListSwitchesEntityOrdersColumnsByFieldIdsAndKeepsOnlyGivenIds() {
        // Record 9 names fields 702, 701 and 799. Field 799 is not in data source 700 and yields
        // no column.
        Map<String, Object> params = new HashMap<>();
        params.put("recordId", "9");
        params.put("9-fieldid", "702,701,799");
        params.put("data", "[{\"id\": \"802\"}]");
        FormView list = Host.open("tctrc_sampling_list", params, null);
        // Columns follow the field id order with their bizsubname captions, each taking 33% after
        // fseq.
        assertEquals(Arrays.asList("columns of billlistap: [fseq, value \"Amount\" 33%, name \"Doc\" 33%]", "list billlistap: 1 rows"), list.getShown());
        assertEquals("billlistap[0]: id=802, fseq=1, value=240, name=Inv 31", list.describe().get(0));
        // Data objects without an id keep no row.
        params.put("data", "[{\"name\": \"x\"}]");
        assertEquals(0, Host.open("tctrc_sampling_list", params, null).getList().getRows().size());
    }

    @Test
    void theHandleRecordListLeavesOutManualRecordsAndContactsTheHandler() {
        // Only the sdjs row 951 is listed; the rgcl rows are left out.
        FormView list = Host.open("tctrc_handle_result_list", Collections.singletonMap("resultid", 501L), null);
        BillList rows = list.getControl("billlistap");
        assertEquals(Collections.singletonList(951L), rows.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        rows.select(951L);
        list.drainShown();
        // Contacting the selected row sends one chat client action carrying the useropenid of
        // handler 2.
        list.invokeOperation("contact");
        assertEquals(1, list.getShown().size());
        assertTrue(list.getShown().get(0).matches("client action chatTo\\w+: \\{oid=oid-wang}"));
    }
}
