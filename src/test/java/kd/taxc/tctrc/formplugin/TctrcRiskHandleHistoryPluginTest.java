/*
 * Opens the risk handle history form with a resultid, an id or no parameter, over four seeded
 * handle records. It checks which records the entry grid lists, in what order and with which
 * attachments.
 */
package kd.taxc.tctrc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;
import standin.Store;

class TctrcRiskHandleHistoryPluginTest {
    private static final String FORM = "tctrc_risk_handle_history";

    @BeforeEach
    void seed() {
        Store.reset();
        // Record 13 is of type zdcl and record 14 belongs to another result, so only 11 and 12 are
        // manual records of result 5001.
        Host.seed("{\"bos_user\": [{\"id\": 1, \"name\": \"Li\"}, {\"id\": 2, \"name\": \"Wang\"}],"
                + "\"bd_attachment\": [{\"id\": 901}, {\"id\": 902}, {\"id\": 903}],"
                + "\"tctrc_handle_entity\": ["
                + "{\"id\": 11, \"resultid\": 5001, \"type\": \"rgcl\", \"result\": \"transmit\", \"handler\": 1, \"transmit\": 2,"
                + " \"transuggestion\": \"check\", \"time\": \"2026-03-01 09:00:00\", \"attachmentfield\": [903]},"
                + "{\"id\": 12, \"resultid\": 5001, \"type\": \"rgcl\", \"result\": \"handled\", \"handler\": 2,"
                + " \"time\": \"2026-03-05 14:30:00\", \"attachmentfield\": [901, 902]},"
                + "{\"id\": 13, \"resultid\": 5001, \"type\": \"zdcl\", \"result\": \"auto\", \"time\": \"2026-03-06 08:00:00\"},"
                + "{\"id\": 14, \"resultid\": 5002, \"type\": \"rgcl\", \"result\": \"other\", \"time\": \"2026-03-07 10:00:00\"}]}");
    }

    private static DynamicObjectCollection rows(String param, Object value) {
        // A null param opens the form with no parameters at all.
        FormView view = Host.open(FORM, param == null ? Collections.emptyMap() : Collections.singletonMap(param, value), null);
        return view.getModel().getEntryEntity("entryentity");
    }

    /**
     * Attachment rows are compared by their fbasedataid_id.
     */
    private static List<Long> attachments(DynamicObject row) {
        return row.getDynamicObjectCollection("attachmentfield").stream()
                .map(a -> a.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void listsTheResultsManualRecordsNewestFirstWithAttachmentsOnTheFirstRowOnly() {
        DynamicObjectCollection rows = rows("resultid", 5001L);
        // Only the two rgcl records show, newest first (record 12 of 5 March). Record 11's
        // attachment 903 is not shown, because attachments appear on the first row only.
        assertEquals(2, rows.size());
        assertEquals("handled", rows.get(0).getString("result"));
        assertEquals("Wang", rows.get(0).getString("handler.name"));
        assertEquals(java.util.Arrays.asList(901L, 902L), attachments(rows.get(0)));
        assertEquals("transmit", rows.get(1).getString("result"));
        // The transmit column holds the transmit user's name (Wang, for user 2), and
        // transuggestion is shown as transmitoption.
        assertEquals("Wang", rows.get(1).getString("transmit"));
        assertEquals("check", rows.get(1).getString("transmitoption"));
        assertTrue(attachments(rows.get(1)).isEmpty());
    }

    @Test
    void theNewestRecordWithoutAttachmentsLeavesEveryRowWithout() {
        Host.seed("{\"tctrc_handle_entity\": [{\"resultid\": 5001, \"type\": \"rgcl\", \"result\": \"newest\","
                + " \"time\": \"2026-04-01 09:00:00\"}]}");
        // The resultid is passed as a string here and still matches. The new record, which has no
        // attachments, takes the first row, so 901 and 902 are no longer shown.
        DynamicObjectCollection rows = rows("resultid", "5001");
        assertEquals(3, rows.size());
        assertEquals("newest", rows.get(0).getString("result"));
        assertTrue(rows.stream().allMatch(r -> attachments(r).isEmpty()));
    }

    @Test
    void anIdShowsThatRecordAndNoParameterShowsAll() {
        // An id shows that record even though it is of type zdcl.
        DynamicObjectCollection one = rows("id", "13");
        assertEquals(1, one.size());
        assertEquals("auto", one.get(0).getString("result"));
        DynamicObjectCollection all = rows(null, null);
        assertEquals(4, all.size());
        // Without parameters all four records show, newest first, with record 14 of 7 March
        // leading.
        assertEquals("other", all.get(0).getString("result"));
    }
}
