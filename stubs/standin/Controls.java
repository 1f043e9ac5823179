// Stand-in for the host platform: controls built at run time, as the page shows them: a label by its
// text in quotes, a panel by its key, its border if it has one, and its items in brackets.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Controls {
    private Controls() {
    }

    @SuppressWarnings("unchecked")
    public static String describe(List<Map<String, Object>> items) {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (item.containsKey("text")) {
                parts.add("\"" + item.get("text") + "\"");
                continue;
            }
            StringBuilder sb = new StringBuilder(String.valueOf(item.containsKey("key") ? item.get("key") : item.get("id")));
            if (item.get("border") != null) {
                sb.append(" (").append(item.get("border")).append(')');
            }
            if (item.get("items") instanceof List) {
                sb.append(" [").append(describe((List<Map<String, Object>>) item.get("items"))).append(']');
            }
            parts.add(sb.toString());
        }
        return String.join(", ", parts);
    }
}
