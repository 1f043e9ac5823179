// Stand-in for the host platform: a page. It creates the form's plug-ins from the metadata, calls their
// events in the platform's order, and records what the page shows or asks for the host to print.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType type;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private boolean closed;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = Meta.type(parameter.getFormId());
        this.model = new DataModel(this, type);
        if (parameter.getPageId() == null) {
            parameter.setPageId(type.getName() + "-" + Store.nextId());
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
    }

    /** Creates the plug-ins and runs the opening events. */
    public FormView start() {
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plug-in cannot be created: " + className, e);
            }
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        fire(p -> p.afterCreateNewData(e));
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        return this;
    }

    protected List<String> pluginClasses() {
        return type.getPlugins();
    }

    /** Calls an event on each plug-in in order; a business error becomes the page's error message. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            try {
                event.accept(plugin);
            } catch (KDBizException ex) {
                shown.add("error: " + ex.getMessage());
                return;
            }
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** What the page showed or asked since the last call, and forgets it. */
    public List<String> drainShown() {
        List<String> result = new ArrayList<>(shown);
        shown.clear();
        return result;
    }

    public List<String> getShown() {
        return shown;
    }

    public void record(String line) {
        shown.add(line);
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public MainEntityType getType() {
        return type;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String className = type.getControls().getOrDefault(k, Control.class.getName());
            try {
                Control control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
                control.setKey(k);
                control.setView(this);
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Control cannot be created: " + className, e);
            }
        });
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        shown.add("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        shown.add("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        shown.add("message: " + message);
    }

    @Override
    public void showForm(FormShowParameter p) {
        shown.add("form shown: " + p.getFormId() + " " + p.getCustomParams());
        if (Meta.exists(p.getFormId())) {
            children.add(new FormView(p, this).start());
        }
    }

    @Override
    public void updateView() {
        shown.add("view updated");
    }

    @Override
    public void updateView(String key) {
        shown.add("view updated: " + key);
    }

    @Override
    public void close() {
        closed = true;
        shown.add("closed");
    }

    @Override
    public void returnDataToParent(Object data) {
        shown.add("returned to parent: " + data);
    }

    @Override
    public void openUrl(String url) {
        shown.add("url opened: " + url);
    }

    /** The page's data as lines: each field with a value, then each entry row. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        StringBuilder header = new StringBuilder();
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    lines.add(p.getName() + "[" + i + "]: " + fields(rows.get(i), p.getItemType().getProperties()));
                }
            } else {
                String one = fields(data, java.util.Collections.singletonList(p));
                if (!one.isEmpty()) {
                    header.append(header.length() == 0 ? "" : ", ").append(one);
                }
            }
        }
        if (header.length() > 0) {
            lines.add(0, header.toString());
        }
        return lines;
    }

    private static String fields(DynamicObject obj, Iterable<DynamicProperty> properties) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty p : properties) {
            if ("entry".equals(p.getKind())) {
                continue;
            }
            String text = text(obj.get(p.getName()));
            if (!text.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text);
            }
        }
        return sb.toString();
    }

    /** A value as the page shows it: a reference by its name or number, else its id. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String key : new String[]{"name", "number"}) {
                if (o.getDynamicObjectType().getProperty(key) != null && !o.getString(key).isEmpty()) {
                    return o.getString(key);
                }
            }
            if (o.getDynamicObjectType().getProperty("fbasedataid") != null) {
                return o.get("fbasedataid") == null ? String.valueOf(o.getLong("fbasedataid_id")) : text(o.get("fbasedataid"));
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(o -> items.add(text(o)));
            return items.isEmpty() ? "" : items.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        return String.valueOf(v);
    }
}
