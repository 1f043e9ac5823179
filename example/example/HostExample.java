/*
 * Runs one scenario JSON file from start to finish through Host and FormView. It loads the context
 * and seed data, optionally opens a parent page and fills in its values, opens the target form or
 * list under that parent, then replays each action and prints what every affected page showed.
 * Output is gathered per page with drainShown, so each print covers only what appeared since the
 * last drain. Child counts taken before each action make sure only pages opened by that action are
 * printed, under the target and under the parent. After each step, the page that view.current()
 * returns becomes the next target.
 */
package example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import standin.FormView;
import standin.Host;

/**
 * The host example: does the host's part for one scenario file (see README) through the host stand-in:
 * seeds the data, sets the user and org, opens the form (under its parent page, if one is given),
 * performs the user's actions, and after each prints what the page shows.
 */
public class HostExample {
    public static void main(String[] args) throws IOException {
        // The first argument is the scenario path; without one, the handle-history scenario is
        // used.
        String file = args.length > 0 ? args[0] : "example/scenarios/handle-history.json";
        JsonNode scenario = Host.json(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        // Context and data are applied before any page opens, so the forms see them from their
        // first event.
        Host.context(scenario.path("context"));
        Host.seed(scenario.path("data"));
        FormView parent = null;
        JsonNode parentNode = scenario.get("parent");
        // The parent block is optional. When present, each of its values is set field by field
        // through Host.fieldValue, which is given the page, the key and the raw JSON value.
        if (parentNode != null) {
            parent = Host.open(parentNode.get("form").asText(), Host.params(parentNode.get("params")), null);
            JsonNode values = parentNode.path("values");
            for (java.util.Iterator<String> it = values.fieldNames(); it.hasNext(); ) {
                String key = it.next();
                parent.getModel().setValue(key, Host.fieldValue(parent, key, values.get(key)));
            }
            // Discards what the parent showed while it was opened and filled, so the printed
            // output starts with the target form.
            parent.drainShown();
        }
        JsonNode open = scenario.get("open");
        // "list": true opens the form as a list page. A missing "list" reads as false through
        // path, so the normal form page is the default.
        FormView view = open.path("list").asBoolean() ? Host.openList(open.get("form").asText(), Host.params(open.get("params")), parent)
                : Host.open(open.get("form").asText(), Host.params(open.get("params")), parent);
        print("open " + open.get("form").asText() + " " + Host.params(open.get("params")), view);
        // Pages already embedded while the form opened are printed under their own headings.
        for (FormView child : view.getChildren()) {
            print("child page " + child.getEntityId(), child);
        }
        // Later actions target the page that current() returns, which may differ from the page
        // just opened.
        view = view.current();
        for (JsonNode action : scenario.path("actions")) {
            // An action with "page" goes to the most recently embedded child of that form;
            // otherwise it goes to the current view.
            FormView target = action.has("page") ? page(view, action.get("page").asText()) : view;
            // Child counts taken before the action mark where new pages start. For example, with 2
            // children before and 3 after, subList(2, 3) prints only the new one.
            int opened = target.getChildren().size();
            int parentOpened = parent == null ? 0 : parent.getChildren().size();
            print(act(target, action), target);
            for (FormView child : target.getChildren().subList(opened, target.getChildren().size())) {
                print("child page " + child.getEntityId(), child);
            }
            // Pages the action opened in the parent are listed the same way. The loop condition
            // checks parent for null, so nothing is printed when there is no parent.
            for (int i = parentOpened; parent != null && i < parent.getChildren().size(); i++) {
                print("page opened in the parent " + parent.getChildren().get(i).getEntityId(), parent.getChildren().get(i));
            }
            // Re-read after every action, because an action can change which page is current.
            view = view.current();
        }
    }

    /** Performs one user action on the page and names it. */
    private static String act(FormView view, JsonNode action) {
        // "do" selects the case. "key" is read with path, so an action without it gets an empty
        // key instead of null, and a missing "row" read through path becomes 0. Each case returns
        // the label printed as the section title.
        String kind = action.get("do").asText();
        String key = action.path("key").asText();
        switch (kind) {
            case "setValue":
                Object value = Host.fieldValue(view, key, action.get("value"));
                // With "row" the value goes into that entry row; without it, into the header
                // field.
                if (action.has("row")) {
                    view.getModel().setValue(key, value, action.get("row").asInt());
                } else {
                    view.getModel().setValue(key, value);
                }
                return "set " + key + " = " + action.get("value");
            case "click":
                view.click(key);
                return "click " + key;
            case "itemClick":
                view.itemClick(key, action.get("item").asText());
                return "item click " + key + "." + action.get("item").asText();
            case "hyperlink":
                view.hyperLink(key, action.get("field").asText(), action.path("row").asInt());
                return "hyperlink " + key + "." + action.get("field").asText() + " row " + action.path("row").asInt();
            case "f7":
                view.f7(key, action.path("row").asInt());
                return "open picker of " + key;
            case "operation":
                view.invokeOperation(key);
                return "operation " + key;
            case "select":
                // Without "key" the list control "billlistap" is used, and the ids are read as
                // longs before being passed to select.
                BillList list = view.getControl(action.has("key") ? key : "billlistap");
                java.util.List<Object> ids = new java.util.ArrayList<>();
                action.path("ids").forEach(id -> ids.add(id.asLong()));
                list.select(ids.toArray());
                return "select rows " + action.get("ids");
            case "confirm":
                view.answer(MessageBoxResult.valueOf(action.get("answer").asText()));
                return "answer " + action.get("answer").asText();
            case "customEvent":
                view.customEvent(key);
                return "client event " + key;
            case "treeNodeClick":
                view.treeNodeClick(key, action.get("node").asText());
                return "click tree node " + action.get("node").asText();
            case "search":
                view.search(key, action.get("text").asText());
                return "search " + action.get("text");
            case "selectRow":
                view.selectRow(key, action.get("row").asInt());
                return "select row " + action.get("row").asInt() + " of " + key;
            case "awaitTasks":
                try {
                    // Waits up to 60000 ms, one minute, for the pool to go idle. An interrupt
                    // restores the thread's interrupt flag, and the label still reports the tasks
                    // as done.
                    ThreadPoolsService.getInstance().awaitIdle(60000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "background tasks done";
            case "closeChild":
                // Acts on the last child of the page, so the page to close must be the most
                // recently opened one. Any "data" is handed back before the close.
                FormView child = view.getChildren().get(view.getChildren().size() - 1);
                if (action.has("data")) {
                    child.returnDataToParent(Host.value(null, action.get("data")));
                }
                child.close();
                // Drains what the closed child showed, so its output is not printed later.
                child.drainShown();
                return "close " + child.getEntityId();
            case "sql":
                // Every statement runs on the single route named by "route", in array order.
                action.path("statements").forEach(st -> kd.bos.db.DB.execute(kd.bos.db.DBRoute.of(action.get("route").asText()), st.asText()));
                return "database " + action.get("route").asText() + ": " + action.path("statements").size() + " statements run";
            case "pick":
                java.util.List<Object> picked = new java.util.ArrayList<>();
                // Picked ids are converted with Host.value and handed to the last child page of
                // the target.
                action.path("ids").forEach(id -> picked.add(Host.value(null, id)));
                view.getChildren().get(view.getChildren().size() - 1).pick(picked.toArray());
                return "pick rows " + action.get("ids");
            case "embed":
                // Embedded pages are appended to the children, so later actions can reach them
                // with "page".
                view.getChildren().add(Host.open(action.get("form").asText(), Host.params(action.get("params")), view));
                return "embed " + action.get("form").asText();
            case "listbox":
                view.listboxClick(key, action.get("item").asText());
                return "list box " + key + " item " + action.get("item").asText();
            case "chartClick":
                view.chartClick(key, action.get("series").asText(), action.get("name").asText());
                return "chart " + key + " point " + action.get("series").asText() + " " + action.get("name").asText();
            case "filter":
                java.util.List<Object> values = new java.util.ArrayList<>();
                action.path("values").forEach(v -> values.add(Host.value(null, v)));
                view.getFilterPanel().search(action.get("field").asText(), values);
                return "filter " + action.get("field").asText() + " " + values;
            case "openBill":
                // The pk comes from "pk" when given. Otherwise it is the primary key of the row-th
                // stored record of that form, with row defaulting to 0.
                Object pk = action.has("pk") ? action.get("pk").asLong()
                        : standin.Store.all(action.get("form").asText()).get(action.path("row").asInt()).getPkValue();
                view.getChildren().add(Host.openBill(action.get("form").asText(), pk, view));
                return "open bill " + action.get("form").asText() + " #" + pk;
            case "workflow":
                Host.notifyWorkflow(action.get("plugin").asText(), action.get("entity").asText(), action.get("pk").asLong());
                return "workflow notifies " + action.get("plugin").asText() + " of " + action.get("entity").asText() + " #" + action.get("pk").asLong();
            default:
                // An unknown kind stops the whole run with this exception.
                throw new IllegalArgumentException("Unknown action: " + kind);
        }
    }

    /** The page embedded last in the page under that form. */
    private static FormView page(FormView view, String form) {
        // Searches from the end, so when the same form is embedded twice, the later one is
        // returned.
        for (int i = view.getChildren().size() - 1; i >= 0; i--) {
            if (view.getChildren().get(i).getEntityId().equals(form)) {
                return view.getChildren().get(i);
            }
        }
        throw new IllegalArgumentException("No page embedded: " + form);
    }

    /**
     * Prints the title, then each line the page showed, then each line of describe().
     */
    private static void print(String title, FormView view) throws IOException {
        System.out.println("== " + title);
        for (String line : view.drainShown()) {
            System.out.println("  shows " + line);
            // For a shown line such as "url opened: file:/a/b.txt", substring(12) skips the 12
            // characters of "url opened: " and leaves the file URI; the file's lines are then
            // printed indented.
            if (line.startsWith("url opened: file:")) {
                for (String fileLine : Files.readAllLines(java.nio.file.Paths.get(java.net.URI.create(line.substring(12))))) {
                    System.out.println("    file| " + fileLine);
                }
            }
        }
        for (String line : view.describe()) {
            System.out.println("  data  " + line);
        }
    }
}
