// Stand-in for the host platform: the host's own part: seeding data, setting the request context and opening pages.
// Data is JSON: {"entity": [{"field": value, ...}, ...]}; a reference is given by id, a multi-reference
// by a list of ids, an entry by a list of rows, a date as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public final class Host {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Host() {
    }

    public static JsonNode json(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Saves the rows of each entity into the store. */
    public static void seed(JsonNode data) {
        Iterator<Map.Entry<String, JsonNode>> it = data.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            for (JsonNode record : e.getValue()) {
                DynamicObject obj = new DynamicObject(Meta.type(e.getKey()));
                fill(obj, record);
                Store.save(obj);
            }
        }
    }

    public static void seed(String json) {
        seed(json(json));
    }

    private static void fill(DynamicObject obj, JsonNode record) {
        Iterator<Map.Entry<String, JsonNode>> it = record.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            DynamicProperty p = obj.getDynamicObjectType().getProperty(f.getKey());
            if (p != null && "entry".equals(p.getKind())) {
                for (JsonNode row : f.getValue()) {
                    fill(obj.getDynamicObjectCollection(p.getName()).addNew(), row);
                }
            } else {
                obj.set(f.getKey(), value(p, f.getValue()));
            }
        }
    }

    /** A JSON value as the property takes it. */
    public static Object value(DynamicProperty p, JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isArray()) {
            List<Object> items = new ArrayList<>();
            node.forEach(n -> items.add(value(null, n)));
            return items;
        }
        if (node.isObject()) {
            return MAPPER.convertValue(node, LinkedHashMap.class);
        }
        if (p != null && "date".equals(p.getKind())) {
            return date(node.asText());
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return new BigDecimal(node.asText());
        }
        return node.asText();
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** Sets the user, org and account of the request: {"userId": 1, "orgId": 2, "accountId": "x"}. */
    public static void context(JsonNode ctx) {
        RequestContext rc = RequestContext.get();
        rc.setCurrUserId(ctx.path("userId").asLong());
        rc.setOrgId(ctx.path("orgId").asLong());
        rc.setAccountId(ctx.path("accountId").asText(""));
    }

    /** Opens a form with its custom parameters, under a parent page or none. */
    public static FormView open(String formId, Map<String, Object> params, FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return new FormView(parameter, parent).start();
    }

    /** A JSON object of parameters as a map, each value as the platform passes it. */
    public static Map<String, Object> params(JsonNode node) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (node != null) {
            node.fields().forEachRemaining(e -> params.put(e.getKey(), value(null, e.getValue())));
        }
        return params;
    }

    /** A value for a field of a page: dates parsed by the field's kind. */
    public static Object fieldValue(FormView view, String key, JsonNode node) {
        DynamicProperty p = (DynamicProperty) view.getModel().getProperty(key);
        return value(p, node);
    }

    /** Opens the list page of an entity or list form with its custom parameters, under a parent page or none. */
    public static FormView openList(String formId, Map<String, Object> params, FormView parent) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setCustomParams(params);
        return new FormView(parameter, parent).start();
    }

    /** Opens the bill of that id in the form, under a parent page or none. */
    public static FormView openBill(String formId, Object pk, FormView parent) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return new FormView(parameter, parent).start();
    }

    /** The workflow engine reaches a node of the bill's process and notifies the node's plug-in. */
    public static void notifyWorkflow(String pluginClass, String entityNumber, Object pk) {
        try {
            IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            kd.bos.servicehelper.workflow.WorkflowServiceHelper.PROCESSES.add(String.valueOf(pk));
            plugin.notify(new AgentExecution() {
                @Override
                public String getBusinessKey() {
                    return String.valueOf(pk);
                }

                @Override
                public String getEntityNumber() {
                    return entityNumber;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Workflow plug-in cannot be created: " + pluginClass, e);
        }
    }
}
