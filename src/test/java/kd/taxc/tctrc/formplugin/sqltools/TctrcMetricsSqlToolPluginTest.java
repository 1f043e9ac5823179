/*
 * Drives the metrics SQL tool form end to end through Host and FormView. Each test seeds store
 * rows and a fresh SQL schema, opens the form as user 1, sets model values and clicks buttons. It
 * then checks the messages the view has shown and the script left in the ksqltext editor. Messages
 * are drained before each click whose output is asserted, so earlier lines do not mix in. Both
 * modes are covered: by table (route, table, fields, filter, order) and by business object (app,
 * object, picked row ids), each with its success path and its refusals.
 */
package kd.taxc.tctrc.formplugin.sqltools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.CodeEdit;
import standin.FormView;
import standin.Host;
import standin.Store;

class TctrcMetricsSqlToolPluginTest {
    /**
     * The form opened in seed; the base-data export must open another instance of this same form.
     */
    private static final String FORM = "tctrc_metrics_sqltool";
    private FormView view;
    /**
     * Messages shown while the form opened, such as the route options asserted first in the
     * by-table test.
     */
    private List<String> opened;

    @BeforeEach
    void seed() {
        // Cleared first so each test sees only the rows seeded below.
        Store.reset();
        // User 1 has a perm_admin row and user 2 has none, which the refusal test relies on.
        // tdm_element_info sits in app 2, which the base-data export must carry over. E1 is
        // enabled and E2 is not, so only E1 gets renamed. bos_exppreins_fields belongs to no app
        // and is later picked as an object without a table.
        Host.seed("{\"bos_user\": [{\"id\": 1}], \"perm_admin\": [{\"user\": 1}], \"bos_devportal_bizapp\": [{\"id\": 1, \"number\": \"tctrc\"}, {\"id\": 2, \"number\": \"tdm\"}],"
                + "\"bos_entityobject\": [{\"id\": \"tctrc_risk_definition\", \"bizappid\": 1}, {\"id\": \"tdm_element_info\", \"bizappid\": 2},"
                + " {\"id\": \"bos_exppreins_fields\"}],"
                + "\"tdm_element_info\": [{\"id\": 501, \"number\": \"E1\", \"name\": \"Revenue\", \"enable\": \"1\"},"
                + " {\"id\": 502, \"number\": \"E2\", \"name\": \"Tax\", \"enable\": \"0\"}],"
                + "\"tctrc_risk_definition\": [{\"id\": 1001}, {\"id\": 1002}, {\"id\": 1003}]}");
        // DROP ALL OBJECTS rebuilds the schema for every test. fbmvalue is DECIMAL(23,10), so 1.5
        // comes back as 1.5000000000. 'it''s' stores a single quote, which the script must double
        // again. Row 1003 has a NULL formula and a NULL risk level.
        for (String sql : new String[]{"DROP ALL OBJECTS",
                "CREATE TABLE t_tctrc_risk_definition (fid BIGINT PRIMARY KEY, fnumber VARCHAR(9), fname VARCHAR(9), frisktype VARCHAR(9),"
                        + " fcaltype VARCHAR(9), fmonth VARCHAR(9), fday VARCHAR(9), fenable BOOLEAN, fformula VARCHAR(99),"
                        + " fbmvalue DECIMAL(23,10), fresultshow VARCHAR(9), frisklevelid BIGINT)",
                "INSERT INTO t_tctrc_risk_definition (fid, fnumber, fformula, fbmvalue, frisklevelid)"
                        + " VALUES (1001, 'R1', '${E1}+${E2}', 0, 101), (1002, 'R2', 'it''s', 1.5, 102), (1003, 'R3', NULL, 2, NULL)",
                "CREATE TABLE t_tctrc_risk_definition_l (fpkid VARCHAR(9) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(9), fdescription VARCHAR(99))",
                "INSERT INTO t_tctrc_risk_definition_l VALUES ('L1', 1001, 'zh_CN', 'Low'), ('L2', 1001, 'en_US', 'Low EN')",
                "CREATE TABLE t_tctrc_risk_ruleentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, ffieldid VARCHAR(9), ftitle VARCHAR(9),"
                        + " fexist VARCHAR(9), fjson_tag VARCHAR(99), ftext VARCHAR(99))",
                "INSERT INTO t_tctrc_risk_ruleentry (fentryid, fid, ftitle) VALUES (1, 1001, 'monthly'), (2, 1003, 'yearly')",
                "CREATE TABLE t_tctrc_risk_element (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)",
                "INSERT INTO t_tctrc_risk_element VALUES (1, 1001, 501), (2, 1002, 502), (3, 1003, 501)"}) {
            // Uses the same route, taxc, that the tests choose in routefield.
            DB.execute(DBRoute.of("taxc"), sql);
        }
        // Set before opening, so the form runs as the administrator user.
        RequestContext.get().setCurrUserId(1L);
        view = Host.open(FORM, Collections.emptyMap(), null);
        opened = view.drainShown();
    }

    private void set(String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /**
     * Returns only what this click showed, given that earlier messages were drained.
     */
    private List<String> click(String key) {
        view.click(key);
        return view.drainShown();
    }

    /**
     * Null until a script is generated or text is set, as the refusal test asserts.
     */
    private String script() {
        return ((CodeEdit) view.getControl("ksqltext")).getText();
    }

    private static String file(List<String> shown) throws Exception {
        // The prefix "url opened: " is 12 characters long, so substring(12) leaves the file URI.
        // get() throws if the click opened no URL.
        String line = shown.stream().filter(l -> l.startsWith("url opened: ")).findFirst().get();
        return new String(Files.readAllBytes(Paths.get(URI.create(line.substring(12)))), StandardCharsets.UTF_8);
    }

    /**
     * selectfield is given with a leading and trailing comma, which the form strips into
     * textareafield.
     */
    private void chooseTable(String fields) {
        set("routefield", "taxc");
        set("tablename", "t_tctrc_risk_definition");
        set("selectfield", fields);
    }

    @Test
    void byTableGeneratesExportsAndExportsThePreview() throws Exception {
        assertEquals("options routefield: [taxc=tax database, basedata=system database]", opened.get(0));
        chooseTable(",fid,fnumber,fformula,fbmvalue,");
        assertEquals("fid,fnumber,fformula,fbmvalue", view.getModel().getValue("textareafield"));
        set("wherefield", "fid <> 1003");
        set("orderfield", "fid desc");
        // The filter drops 1003 and "fid desc" puts 1002 before 1001. Each row gives a DELETE
        // keyed on the first chosen column, FID, then an INSERT. Table and column names are
        // upper-cased, decimals keep the column's ten places, and the quote in it's is doubled.
        click("buttonap");
        // The expected scripts join lines with the platform separator, not a fixed \n.
        String nl = System.lineSeparator();
        assertEquals("DELETE FROM T_TCTRC_RISK_DEFINITION WHERE FID = 1002;" + nl
                + "INSERT INTO T_TCTRC_RISK_DEFINITION(FID,FNUMBER,FFORMULA,FBMVALUE) VALUES (1002,'R2','it''s',1.5000000000);" + nl
                + "DELETE FROM T_TCTRC_RISK_DEFINITION WHERE FID = 1001;" + nl
                + "INSERT INTO T_TCTRC_RISK_DEFINITION(FID,FNUMBER,FFORMULA,FBMVALUE) VALUES (1001,'R1','${E1}+${E2}',0.0000000000);" + nl, script());

        set("filename", "risk.sql");
        // The file takes the name set in filename, and its content must equal the editor's script.
        List<String> shown = click("btn_exportsql");
        assertTrue(shown.get(0).endsWith("/risk.sql"), shown.toString());
        assertEquals(script(), file(shown));

        click("btn_querydata");
        // The preview is the newest child view; it holds the two rows that the filter left.
        FormView preview = view.getChildren().get(view.getChildren().size() - 1);
        assertEquals(2, preview.getModel().getEntryEntity("entryentity").size());
        // The preview export keeps the table name as typed, in lower case, and ends each INSERT
        // with "; " before the line break.
        String exported = file(click("btn_exportsqlprev"));
        assertEquals("DELETE FROM t_tctrc_risk_definition WHERE FID = 1002;" + nl
                + "INSERT INTO t_tctrc_risk_definition(FID,FNUMBER,FFORMULA,FBMVALUE) VALUES (1002,'R2','it''s',1.5000000000); " + nl
                + "DELETE FROM t_tctrc_risk_definition WHERE FID = 1001;" + nl
                + "INSERT INTO t_tctrc_risk_definition(FID,FNUMBER,FFORMULA,FBMVALUE) VALUES (1001,'R1','${E1}+${E2}',0.0000000000); " + nl, exported);

        set("tablename", "t_tctrc_risk_definition_l");
        set("selectfield", ",fpkid,fdescription,");
        set("wherefield", null);
        // A text key is quoted ('L1'). Only the zh_CN row appears, so the en_US row L2 is left out
        // even with no filter.
        click("buttonap");
        assertEquals("DELETE FROM T_TCTRC_RISK_DEFINITION_L WHERE FPKID = 'L1';" + nl
                + "INSERT INTO T_TCTRC_RISK_DEFINITION_L(FPKID,FDESCRIPTION) VALUES ('L1','Low');" + nl, script());
    }

    @Test
    void batchesAndNamesTheEnabledElementsOnlyWhenTicked() {
        chooseTable(",fid,fformula,");
        set("genbatchsql", true);
        set("batchsize", 2);
        set("cgnexportsql", true);
        // Trace with no filter: rows 1001, 1002 and 1003 in batches of two give {1001, 1002} and
        // then {1003}. Each batch deletes its keys joined by OR, then inserts all of its rows in
        // one VALUES list, one row per line. With cgnexportsql ticked, ${E1} becomes ${Revenue}
        // because E1 is enabled, while ${E2} stays, E2 being disabled.
        click("buttonap");
        String nl = System.lineSeparator();
        assertEquals("DELETE FROM T_TCTRC_RISK_DEFINITION WHERE FID = 1001 OR FID = 1002;" + nl
                + "INSERT INTO T_TCTRC_RISK_DEFINITION(FID,FFORMULA) VALUES" + nl + "(1001,'${Revenue}+${E2}')," + nl + "(1002,'it''s');" + nl
                + "DELETE FROM T_TCTRC_RISK_DEFINITION WHERE FID = 1003;" + nl
                + "INSERT INTO T_TCTRC_RISK_DEFINITION(FID,FFORMULA) VALUES" + nl + "(1003,NULL);" + nl, script());
        set("cgnexportsql", false);
        // Unticked, the formula keeps the element numbers as stored.
        click("buttonap");
        assertTrue(script().contains("'${E1}+${E2}'"));
    }

    @Test
    void byObjectExportsEachTableOfThePickedRowsAndOpensTheToolForTheirBaseData() throws Exception {
        set("exportmodel", "tabpagebyobject");
        set("bizapp", 1L);
        // Drops the messages caused by choosing the app, so that only those of the object choice
        // are counted.
        view.drainShown();
        set("exportobj", "tctrc_risk_definition");
        // Choosing the object shows the bos_exppreins_fields form four times.
        assertEquals(4, view.drainShown().stream().filter(l -> l.startsWith("form shown: bos_exppreins_fields")).count());
        click("ids");
        // The newest child is the row picker; picking 1001 and 1002 fills ids.
        view.getChildren().get(view.getChildren().size() - 1).pick(1001L, 1002L);
        // The base-data choices list each type referenced by the picked rows with its count. Risk
        // levels 101 and 102 give 2, and elements 501 and 502 give 2.
        assertEquals("[options cmbbasedata: [tctrc_risk_level=Risk level(2), tdm_element_info=Element(2)]]", view.drainShown().toString());
        assertEquals("1001,1002", view.getModel().getValue("ids"));

        // Every table of the object is exported, but only for the picked rows. The main row lists
        // all columns, unset ones as NULL. The _l table keeps only the zh_CN text. The rule entry
        // keeps 1001's 'monthly' but not 1003's 'yearly'. The element table keeps 1002's row but
        // not 1003's.
        click("buttonap");
        String sql = script();
        assertTrue(sql.contains("'R1',NULL,NULL,NULL,NULL,NULL,NULL,'${E1}+${E2}',0.0000000000,NULL,101);"), sql);
        assertTrue(sql.contains("VALUES ('L1',1001,'zh_CN','Low');") && !sql.contains("Low EN"), sql);
        assertTrue(sql.contains("VALUES (1,1001,NULL,'monthly',NULL,NULL,NULL);") && !sql.contains("yearly"), sql);
        assertTrue(sql.contains("VALUES (2,1002,502);") && !sql.contains("(3,1003,501)"), sql);
        assertTrue(file(click("btn_exportsql")).equals(sql));

        set("cmbbasedata", "tdm_element_info");
        // Opens a new tool for the chosen base data. It is preset with that object, the element
        // ids the picked rows use (501 and 502) and that object's app, tdm, whose id is 2.
        click("btnexportbase");
        FormView base = view.getChildren().get(view.getChildren().size() - 1);
        assertEquals(FORM, base.getEntityId());
        assertEquals("tdm_element_info", base.getModel().getDataEntity().getString("exportobj"));
        assertEquals("501,502", base.getModel().getValue("ids"));
        assertEquals(2L, base.getModel().getDataEntity().getLong("bizapp"));
    }

    @Test
    void byTableRefusesWithoutDatabaseTableFieldsAdministratorOrQuery() {
        // The checks run in a fixed order: database, table, fields, then a generated script or
        // queried data, then permission.
        assertEquals("[error: 请选择数据库。]", click("buttonap").toString());
        set("routefield", "taxc");
        view.drainShown();
        assertEquals("[error: 请指定表名。]", click("btn_querydata").toString());
        set("tablename", "t_tctrc_risk_definition");
        view.drainShown();
        assertEquals("[error: 请指定字段名。]", click("buttonap").toString());
        assertEquals("[tip: 请先生成脚本。]", click("btn_exportsql").toString());
        assertEquals("[tip: 请先查询数据。]", click("btn_exportsqlprev").toString());
        // User 2 has no perm_admin row.
        RequestContext.get().setCurrUserId(2L);
        set("selectfield", ",fid,");
        assertEquals("[error: 当前用户没有权限使用该功能。]", click("buttonap").toString());
        // The refusal leaves the editor untouched, still null.
        assertEquals(null, script());
        ((CodeEdit) view.getControl("ksqltext")).setText("SELECT 1");
        view.drainShown();
        assertEquals("[error: 当前用户没有权限使用该功能。]", click("btn_exportsql").toString());
        assertEquals("[error: 当前用户没有权限使用该功能。]", click("btn_querydata").toString());
    }

    @Test
    void byObjectRefusesWithoutObjectTablesOrRows() {
        set("exportmodel", "tabpagebyobject");
        view.drainShown();
        // Each step adds one missing input and expects the next refusal.
        assertEquals("[error: 请选择需要导出的业务对象。]", click("buttonap").toString());
        assertEquals("[error: 请选择导出对象。]", click("ids").toString());
        // Opening the object picker with no app chosen shows a tip and cancels the picker.
        view.f7("exportobj", 0);
        assertEquals("[tip: 请指定应用。, picker cancelled: exportobj]", view.drainShown().toString());
        set("exportobj", "tctrc_risk_definition");
        view.drainShown();
        assertEquals("[error: 至少一条数据。]", click("buttonap").toString());
        assertEquals("[error: 请选择导出数据。]", click("btnexportbase").toString());
        set("exportobj", "bos_exppreins_fields");
        // This object has no entity table name, so it yields no table to export.
        assertTrue(view.drainShown().toString().endsWith("}], error: 该对象没有维护实体表名。]"));
        assertEquals("[error: 至少选择一个需要导出的表。]", click("buttonap").toString());
        set("exportmodel", "tabpagebytable");
        // Switching back re-enables the by-table tab.
        assertTrue(view.drainShown().contains("enable true: tabpagebytable"));
    }
}
