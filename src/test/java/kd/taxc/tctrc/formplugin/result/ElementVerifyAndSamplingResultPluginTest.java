/*
 * Opens the element-verify result page and the sampling result page for run result 9002 and checks
 * the controls, charts and child forms they show. The shared seed gives org 10 element results for
 * RATE and VAT and none for INC. Two result records carry their rule as json_tag and their sampled
 * rows as entries. The helpers open a page with the resultid parameter and pick the last shown
 * message with a given prefix.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.Store;

/** The element-verify result page (ElementVerifyResultPlugin) and the sampling result page (SamplingResultPlugin). */
class ElementVerifyAndSamplingResultPluginTest {
    /**
     * RATE has one result over January to February (0.025125) and one per month (0.02 and 0.03).
     * Record 601 compares INC with the value 9 under exist "0", and record 602 compares RATE with
     * VAT under exist "1".
     */
    @BeforeEach
    void seed() {
        Store.reset();
        Host.context(Host.json("{\"userId\": 1, \"orgId\": 10}"));
        Host.seed("{\"bos_org\": [{\"id\": 10}], \"tctrc_risk_level\": [{\"id\": 2}],"
                + "\"tdm_element_info\": [{\"id\": 51, \"number\": \"RATE\", \"name\": \"Burden\", \"typevalue\": true, \"formula\": \"${VAT} / ${INC}\"},"
                + " {\"id\": 52, \"number\": \"VAT\", \"name\": \"VAT payable\", \"bottom\": true, \"enable\": \"1\"},"
                + " {\"id\": 53, \"number\": \"INC\", \"name\": \"Inc\", \"bottom\": true}],"
                + "\"tdm_element_result\": [" + ele("RATE", "2025-01-01", "2025-02-28", "0.025125") + "," + ele("VAT", "2025-01-01", "2025-02-28", "75") + ","
                + ele("RATE", "2025-01-01", "2025-01-31", "0.02") + "," + ele("RATE", "2025-02-01", "2025-02-28", "0.03") + "],"
                + "\"tctrc_risk_definition\": [{\"id\": 102, \"risktype\": \"2\", \"caltype\": \"month\"}],"
                + "\"tctrc_risk_run_result\": [{\"id\": 9002, \"risk\": 102, \"runorg\": 10, \"startdate\": \"2025-01-01\", \"enddate\": \"2025-02-28\","
                + " \"caltype\": \"month\", \"runtime\": \"2025-03-10\", \"rlevel\": 2, \"status\": \"0\", \"billstatus\": \"A\"}],"
                + "\"tctrc_result_records\": [{\"id\": 601, \"resultid\": 9002, \"fieldid\": \"701\", \"exist\": \"0\", \"title\": \"T1\", \"text\": \"text 1\","
                + " \"json_tag\": \"[{\\\"element\\\":{\\\"id\\\":\\\"53\\\"},\\\"operator\\\":\\\">\\\",\\\"contrastValue\\\":{\\\"value\\\":\\\"9\\\"}}]\","
                + " \"entryentity\": [{\"index\": \"1\", \"key\": \"name\", \"value\": \"a\"}]},"
                + " {\"id\": 602, \"resultid\": 9002, \"fieldid\": \"702\", \"exist\": \"1\", \"title\": \"T2\", \"text\": \"text 2\","
                + " \"json_tag\": \"[{\\\"element\\\":{\\\"id\\\":\\\"51\\\"},\\\"operator\\\":\\\"<\\\",\\\"contrastValue\\\":{\\\"element\\\":{\\\"id\\\":\\\"52\\\"}}}]\","
                + " \"entryentity\": [{\"index\": \"1\", \"key\": \"name\", \"value\": \"b\"}, {\"index\": \"1\", \"key\": \"value\", \"value\": \"7\"}]}]}");
    }

    /**
     * Builds an element result of org 10 with usetype "0", where startdata and enddata bound the
     * period of the value.
     */
    private static String ele(String element, String start, String end, String value) {
        return "{\"org\": 10, \"element\": \"" + element + "\", \"name\": \"" + element + "\", \"usetype\": \"0\", \"startdata\": \"" + start + "\", \"enddata\": \"" + end
                + "\", \"value\": \"" + value + "\"}";
    }

    private static FormView open(String form) {
        return Host.open(form, Collections.singletonMap("resultid", 9002L), null);
    }

    /**
     * Returns the last shown message starting with the prefix. Otherwise it returns "none: "
     * followed by all messages, so a failed assertion prints what was shown.
     */
    private static String line(List<String> shown, String start) {
        return shown.stream().filter(s -> s.startsWith(start)).reduce((a, b) -> b).orElse("none: " + shown);
    }

    @Test
    void elementVerifyShowsTheConditionsAndTheFormulaAndChartOfTheClickedElement() {
        FormView view = open("tctrc_element_verify_result");
        List<String> shown = view.drainShown();
        // Each condition becomes a row of labels: element, operator and the compared value or
        // element. The first element label, INC, starts selected with white text on a blue ground.
        String first = line(shown, "container flexpanelapfliter adds {items=[{key=label_element_&0");
        assertTrue(first.contains("_53, text=Inc, forecolor=#FFFFFF, backcolor=#5582F3, clickable=true}") && first.contains("text=>}") && first.contains("text=9}"), first);
        String second = line(shown, "container flexpanelapfliter adds {items=[{key=label_element_&1");
        assertTrue(second.contains("_51, text=Burden, clickable=true}") && second.contains("_52, text=VAT payable, clickable=true}"), second);
        String formula = line(shown, "container flexpanelap11 adds");
        // The formula panel starts on the selected INC, which has no result in the run's range, so
        // it shows the no-data text.
        assertTrue(formula.contains("text=Inc 无数据") && formula.contains("backcolor=#5582F3"), formula);
        // Clicking RATE first resets the INC label colours, then redraws the formula for RATE. Its
        // 0.025125 result shows as 2.51%, followed by its formula terms: VAT with 75, the divide
        // sign and INC without data.
        view.click("label_element_&1flexpanelapentity_&0_51");
        shown = view.drainShown();
        assertTrue(shown.contains("control metadata label_element_&0flexpanelapentity_&0_53: {bc=#fff, fc=#5E80EB}"), shown.toString());
        formula = line(shown, "container flexpanelap11 adds");
        assertTrue(formula.contains("text=Burden 2.51%") && formula.contains("text==") && formula.contains("text=VAT payable 75")
                && formula.contains("text=/") && formula.contains("text=INC 无数据"), formula);
        // The chart draws RATE month by month from the January and February results, not from the
        // two-month result.
        assertEquals("chart pointlinechartap series RATE null: [0.02, 0.03]", line(shown, "chart pointlinechartap series"));
        // The info label opens the element info of the selected RATE, passing its range value
        // 0.025125.
        view.click("eleinfolabel");
        String info = line(view.drainShown(), "form shown");
        assertTrue(info.startsWith("form shown: tdm_element_info Modal") && info.contains("number=RATE") && info.contains("eleval=0.025125"), info);
    }

    @Test
    void samplingShowsTheRecordsAndOpensTheListOfTheClickedOne() {
        FormView view = open("tctrc_sampling_result");
        List<String> shown = view.drainShown();
        // Record 601 has exist "0", so its row begins with the heading of the not-exist rule.
        assertTrue(shown.get(0).startsWith("custom controls: flexpanelapfliter [FlexPanelApEntityRow_601 (1px solid #ebebf2) [\"不存在以下情况时判定为风险。\""), shown.get(0));
        // The first record opens the sampling list with its entries turned into one JSON object
        // per index, the index kept as id, plus its field ids under "601-fieldid".
        assertEquals("form shown: tctrc_sampling_list InContainer {recordId=601, data=[{\"name\":\"a\",\"id\":\"1\"}], 601-fieldid=701}", line(shown, "form shown"));
        // Clicking record 602 restyles its row and reopens the list, its two entries of index 1
        // merged into one object.
        view.click("flexpanelapentityrow_602");
        shown = view.drainShown();
        assertTrue(shown.get(0).startsWith("control metadata flexpanelapentityrow_602: {s={b="), shown.get(0));
        assertEquals("form shown: tctrc_sampling_list InContainer {recordId=602, data=[{\"name\":\"b\",\"id\":\"1\",\"value\":\"7\"}], 602-fieldid=702}",
                line(shown, "form shown"));
    }
}
