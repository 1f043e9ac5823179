package example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.JsonNode;

import standin.FormView;
import standin.Host;

/**
 * The host example: does the host's part for one scenario file (see README) through the host stand-in:
 * seeds the data, sets the user and org, opens the form (under its parent page, if one is given),
 * performs the user's actions, and after each prints what the page shows.
 */
public class HostExample {
    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "example/scenarios/handle-history.json";
        JsonNode scenario = Host.json(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        Host.context(scenario.path("context"));
        Host.seed(scenario.path("data"));
        FormView parent = null;
        JsonNode parentNode = scenario.get("parent");
        if (parentNode != null) {
            parent = Host.open(parentNode.get("form").asText(), Host.params(parentNode.get("params")), null);
            JsonNode values = parentNode.path("values");
            for (java.util.Iterator<String> it = values.fieldNames(); it.hasNext(); ) {
                String key = it.next();
                parent.getModel().setValue(key, Host.fieldValue(parent, key, values.get(key)));
            }
            parent.drainShown();
        }
        JsonNode open = scenario.get("open");
        FormView view = Host.open(open.get("form").asText(), Host.params(open.get("params")), parent);
        print("open " + open.get("form").asText() + " " + Host.params(open.get("params")), view);
        for (JsonNode action : scenario.path("actions")) {
            print(act(view, action), view);
        }
    }

    /** Performs one user action on the page and names it. */
    private static String act(FormView view, JsonNode action) {
        String kind = action.get("do").asText();
        String key = action.path("key").asText();
        switch (kind) {
            case "setValue":
                Object value = Host.fieldValue(view, key, action.get("value"));
                if (action.has("row")) {
                    view.getModel().setValue(key, value, action.get("row").asInt());
                } else {
                    view.getModel().setValue(key, value);
                }
                return "set " + key + " = " + action.get("value");
            default:
                throw new IllegalArgumentException("Unknown action: " + kind);
        }
    }

    private static void print(String title, FormView view) {
        System.out.println("== " + title);
        for (String line : view.drainShown()) {
            System.out.println("  shows " + line);
        }
        for (String line : view.describe()) {
            System.out.println("  data  " + line);
        }
    }
}
