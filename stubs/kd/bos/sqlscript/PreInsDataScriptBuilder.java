// Stand-in for the host platform: writes a preset-data script (DELETE by primary key, then INSERT) for the
// rows a query selects from a table. Returns {"sql": script, "executorsql": the query run}.
package kd.bos.sqlscript;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
    protected static final String NL = System.lineSeparator();

    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String selectFields, String where, String orderBy, String desc) {
        String sql = "SELECT " + selectFields + " FROM " + tableName + clause(" WHERE ", where) + clause(" ORDER BY ", orderBy);
        List<String> pks = DB.getPrimaryKeys(route, tableName);
        List<String> columns = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        DB.query(route, sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i).toUpperCase(Locale.ENGLISH));
            }
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                List<String> key = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(literal(rs, i));
                    if (pks.contains(columns.get(i - 1).toLowerCase(Locale.ENGLISH))) {
                        key.add(columns.get(i - 1) + " = " + row.get(i - 1));
                    }
                }
                values.add("(" + String.join(",", row) + ")");
                keys.add(key.isEmpty() || key.size() < pks.size() ? null : String.join(" AND ", key));
            }
            return null;
        });
        StringBuilder script = new StringBuilder();
        if (desc != null && !desc.trim().isEmpty()) {
            script.append("-- ").append(desc.trim()).append(NL);
        }
        write(script, tableName.toUpperCase(Locale.ENGLISH), String.join(",", columns), keys, values);
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script.toString());
        result.put("executorsql", sql);
        return result;
    }

    /** One DELETE (when the row's primary key is selected) and one INSERT per row. */
    protected void write(StringBuilder script, String table, String columns, List<String> keys, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (keys.get(i) != null) {
                script.append("DELETE FROM ").append(table).append(" WHERE ").append(keys.get(i)).append(';').append(NL);
            }
            script.append("INSERT INTO ").append(table).append('(').append(columns).append(") VALUES ").append(values.get(i)).append(';').append(NL);
        }
    }

    private static String clause(String keyword, String text) {
        String t = text == null ? "" : text.trim();
        return t.isEmpty() ? "" : keyword + t;
    }

    private static String literal(ResultSet rs, int i) throws Exception {
        Object v = rs.getObject(i);
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "{ts'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'}";
        }
        String text = v instanceof Clob ? rs.getString(i) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
