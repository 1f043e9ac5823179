// Stand-in for the host platform: a preset-data script in batches: per batch of rows one DELETE and one INSERT.
package kd.bos.sqlscript;

import java.util.ArrayList;
import java.util.List;

public class BatchPreInsDataScriptBuilder extends PreInsDataScriptBuilder {
    private final int batchSize;

    public BatchPreInsDataScriptBuilder(int batchSize) {
        if (batchSize < 1) {
            throw new IllegalArgumentException("The batch size must be at least 1: " + batchSize);
        }
        this.batchSize = batchSize;
    }

    @Override
    protected void write(StringBuilder script, String table, String columns, List<String> keys, List<String> values) {
        for (int from = 0; from < values.size(); from += batchSize) {
            int to = Math.min(from + batchSize, values.size());
            List<String> batchKeys = new ArrayList<>(keys.subList(from, to));
            if (!batchKeys.contains(null)) {
                batchKeys.replaceAll(k -> k.contains(" AND ") ? "(" + k + ")" : k);
                script.append("DELETE FROM ").append(table).append(" WHERE ").append(String.join(" OR ", batchKeys)).append(';').append(NL);
            }
            script.append("INSERT INTO ").append(table).append('(').append(columns).append(") VALUES").append(NL)
                    .append(String.join("," + NL, values.subList(from, to))).append(';').append(NL);
        }
    }
}
