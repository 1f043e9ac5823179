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
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.IFormController;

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
    private final boolean listPage;
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    /** For a field's picker: the field (and its row) that a pick fills. */
    private String pickField;
    private int pickRow;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.listPage = parameter instanceof ListShowParameter;
        this.type = Meta.type(listPage ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId());
        this.model = new DataModel(this, type);
        if (parameter.getPageId() == null) {
            parameter.setPageId(type.getName() + "-" + Store.nextId());
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        PAGES.put(parameter.getPageId(), this);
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
        loadCustomControls();
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !listPage && type.isStored() && Store.find(type.getName(), pk) != null) {
            model.load(Store.find(type.getName(), pk));
            fire(p -> p.afterLoadData(e));
        } else {
            createNewData(e);
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        if (listPage) {
            getList().refresh();
            getList().select((Object[]) ((ListShowParameter) parameter).getSelectedRows());
        }
        if (listPage && ((ListShowParameter) parameter).getListSelectedRowCollection() != null) {
            getList().select(((ListShowParameter) parameter).getListSelectedRowCollection().getPrimaryKeyValues());
            shown.add("preselected rows: " + getList().getSelectedRows());
        }
        refreshEmbeddedLists();
        return this;
    }

    private List<String> pluginClasses() {
        return listPage ? type.getListPlugins() : type.getPlugins();
    }

    /** The list of a list page. */
    public BillList getList() {
        return getControl("billlistap");
    }

    /** Calls an event on each plug-in in order; a business error becomes the page's error message and stops it. */
    public boolean fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            try {
                event.accept(plugin);
            } catch (KDBizException ex) {
                shown.add("error: " + ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /** Calls an event on each list plug-in in order, as fire does. */
    public boolean fireList(Consumer<AbstractListPlugin> event) {
        return fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Calls a listener the plug-ins registered; a business error becomes the page's error message. */
    private <T> void notify(List<T> listeners, Consumer<T> event) {
        try {
            listeners.forEach(event);
        } catch (KDBizException ex) {
            shown.add("error: " + ex.getMessage());
        }
    }

    /** The host clicks a control. */
    public void click(String key) {
        OnGetControlArgs lookup = new OnGetControlArgs(this, key);
        fire(p -> p.onGetControl(lookup));
        Control control = lookup.getControl() != null ? lookup.getControl() : getControl(key);
        notify(control.listeners(ClickListener.class), l -> l.click(new EventObject(control)));
    }

    /** The host clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control control = getControl(toolbarKey);
        notify(control.listeners(ItemClickListener.class), l -> l.itemClick(new ItemClickEvent(control, itemKey)));
    }

    /** The host clicks a hyperlink cell of a grid, or of a list (whose row becomes the current one). */
    public void hyperLink(String controlKey, String fieldName, int row) {
        Control control = getControl(controlKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(control, fieldName, row);
        if (control instanceof BillList) {
            BillList list = (BillList) control;
            list.select(list.getRows().get(row).getPkValue());
            fireList(p -> p.billListHyperLinkClick(new HyperLinkClickArgs(event)));
        }
        notify(control.listeners(HyperLinkClickListener.class), l -> l.hyperLinkClick(event));
    }

    /** The host opens a reference field's picker: a list of the referenced entity, unless a listener cancels. */
    public void f7(String fieldKey, int row) {
        IDataEntityProperty property = model.getProperty(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(((DynamicProperty) property).getRefEntity());
        list.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(property, list, row);
        notify(((Control) getControl(fieldKey)).listeners(BeforeF7SelectListener.class), l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            shown.add("picker cancelled: " + fieldKey);
        } else {
            int opened = children.size();
            showForm(list);
            if (children.size() > opened) {
                children.get(opened).pickField = fieldKey;
                children.get(opened).pickRow = row;
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        ListSelectedRowCollection selected = listPage ? getList().getSelectedRows() : new ListSelectedRowCollection();
        String kind = type.getOperations().getOrDefault(operateKey, operateKey);
        FormOperate operate = "save".equals(kind) ? new Save(operateKey, type.getName(), selected) : new FormOperate(operateKey, type.getName(), selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        OperationResult result = new OperationResult();
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            result.setSuccess(false);
            shown.add("operation " + operateKey + " cancelled");
            return result;
        }
        if ("refresh".equals(operateKey)) {
            reload();
        }
        if (listPage && BillOperations.handles(operateKey)) {
            BillOperations.run(getList().getEntityId(), operateKey, selected.getPrimaryKeyValues(), result);
        }
        if ("save".equals(kind) && !listPage && type.isStored()) {
            Store.save(model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        }
        runEntryOperation(kind);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        if (!result.isSuccess()) {
            result.getAllErrorInfo().forEach(i -> shown.add("error: " + i.getMessage().replace(System.lineSeparator(), " / ")));
        }
        return result;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        shown.add("confirm: " + message);
    }

    /** The host answers the open confirm. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(event);
            }
        });
    }

    /** The client sends the page an event. */
    public void customEvent(String key) {
        fire(p -> p.customEvent(new CustomEventArgs(this, key)));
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
            String spec = type.getControls().getOrDefault(k, "billlistap".equals(k) && listPage ? BillList.class.getName() : Control.class.getName());
            String className = spec.split(":")[0];
            try {
                Control control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
                control.setKey(k);
                control.setView(this);
                if (control instanceof BillList) {
                    ((BillList) control).setEntityId(spec.contains(":") ? spec.split(":")[1] : type.getName());
                }
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Control cannot be created: " + className, e);
            }
        });
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only a line is recorded and no control changes here, unlike the platform, where the
        // named controls are shown or hidden on the client.
        shown.add("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // Only a line is recorded and no control changes here, unlike the platform, where the
        // named controls are enabled or locked on the client.
        shown.add("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub and the tip is recorded like the one-argument form,
        // unlike the platform, which keeps the tip on screen for that time.
        showTipNotification(message);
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
        // Custom parameters travel to the page as JSON: a date arrives as its text.
        p.getCustomParams().replaceAll((k, v) -> v instanceof Date ? text(v) : v);
        String formId = p instanceof ListShowParameter ? "list of " + ((ListShowParameter) p).getBillFormId() : p.getFormId();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        shown.add("form shown: " + formId + (pk == null ? "" : " #" + pk) + " " + p.getOpenStyle().getShowType()
                + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"") + " " + p.getCustomParams());
        if (Meta.exists(p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId())) {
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

    /** Closes the page; a page shown with a close callback calls it back on its parent, with the data it returned. */
    @Override
    public void close() {
        closed = true;
        shown.add("closed");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (callBack.getPlugin() == p || p.getClass().getName().equals(callBack.getPlugin())) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        shown.add("returned to parent: " + data);
    }

    @Override
    public void openUrl(String url) {
        // The URL is only recorded in this stub, unlike the platform, which opens it in the user's
        // browser.
        shown.add("url opened: " + url);
    }

    /** The host clicks an item of a list box. */
    public void listboxClick(String key, String itemId) {
        Control control = getControl(key);
        notify(control.listeners(ListboxClickListener.class), l -> l.listboxClick(new ListboxEvent(control, itemId)));
    }

    /** The host clicks a point of a chart: the series and the category it belongs to. */
    public void chartClick(String key, String seriesName, String name) {
        Control control = getControl(key);
        notify(control.listeners(ClickListener.class), l -> l.click(new ChartClickEvent(control, seriesName, name)));
    }

    /** The page's data as lines: each field with a value, then each entry row. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        StringBuilder header = new StringBuilder();
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                describeEntry(lines, "", data, p);
            } else {
                String one = fields(data, java.util.Collections.singletonList(p));
                if (!one.isEmpty()) {
                    header.append(header.length() == 0 ? "" : ", ").append(one);
                }
            }
        }
        if (header.length() > 0 && !listPage) {
            lines.add(0, header.toString());
        }
        for (Control control : controls.values()) {
            if (control instanceof BillList) {
                lines.addAll(((BillList) control).describeRows());
            }
        }
        return lines;
    }

    private static void describeEntry(List<String> lines, String prefix, DynamicObject owner, DynamicProperty entry) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry.getName());
        for (int i = 0; i < rows.size(); i++) {
            String name = prefix + entry.getName() + "[" + i + "]";
            lines.add(name + ": " + fields(rows.get(i), rows.getDynamicObjectType().getProperties()));
            for (DynamicProperty p : entry.getItemType().getProperties()) {
                if ("entry".equals(p.getKind())) {
                    describeEntry(lines, name + ".", rows.get(i), p);
                }
            }
        }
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

    /** The work of the entry operations: add a row, delete the selected rows. */
    private void runEntryOperation(String kind) {
        String[] parts = kind.split(":");
        if ("newentry".equals(parts[0])) {
            model.createNewEntryRow(parts[1]);
        } else if ("deleteentry".equals(parts[0])) {
            EntryGrid grid = getControl(parts[1]);
            int[] rows = grid.getSelectRows();
            grid.selectRows();
            model.deleteEntryRows(parts[1], rows);
        }
    }

    /** The host clicks a node of a tree. */
    public void treeNodeClick(String key, String nodeId) {
        TreeView tree = getControl(key);
        notify(tree.listeners(TreeNodeClickListener.class), l -> l.treeNodeClick(new TreeNodeEvent(tree, nodeId)));
    }

    /** The host types the text in a search box and presses enter. */
    public void search(String key, String text) {
        Search search = getControl(key);
        notify(search.listeners(SearchEnterListener.class), l -> l.search(new SearchEnterEvent(search, text)));
    }

    /** The host selects a row (a card) of an entry grid. */
    public void selectRow(String key, int row) {
        EntryGrid grid = getControl(key);
        List<Integer> old = new ArrayList<>();
        for (int r : grid.getSelectRows()) {
            old.add(r);
        }
        grid.selectRows(row);
        grid.selectRowsChanged(java.util.Collections.singletonList(row), old);
    }

    /** The page that now stands here: the last page opened in its place (InCurrentForm), or itself. */
    public FormView current() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).closed && children.get(i).parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm) {
                return children.get(i).current();
            }
        }
        return this;
    }

    private static final Map<String, FormView> PAGES = new HashMap<>();

    /** The open page of that id, or null. */
    public static FormView page(String pageId) {
        FormView view = PAGES.get(pageId);
        return view == null || view.closed ? null : view;
    }

    /** New data: a fresh data object; values set in afterCreateNewData fire no change events, as on the platform. */
    private void createNewData(EventObject e) {
        model.reset();
        fire(p -> p.createNewData(new BizDataEventArgs(this)));
        model.beginInit();
        try {
            fire(p -> p.afterCreateNewData(e));
        } finally {
            model.endInit();
        }
    }

    /** Plug-ins add the items of controls built at run time; the page shows them. */
    private void loadCustomControls() {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            shown.add("custom controls: " + Controls.describe(metas.getItems()));
        }
    }

    /** The lists the metadata places on a page that is not itself a list show their rows once it is bound. */
    private void refreshEmbeddedLists() {
        if (listPage) {
            return;
        }
        for (Map.Entry<String, String> c : type.getControls().entrySet()) {
            if (c.getValue().startsWith(BillList.class.getName())) {
                ((BillList) getControl(c.getKey())).refresh();
            }
        }
    }

    /** The refresh operation: a list queries its rows again; a stored bill is read again; another page gets new data, as when opened. */
    private void reload() {
        if (listPage) {
            getList().refresh();
            return;
        }
        shown.add("page refreshed");
        EventObject e = new EventObject(this);
        DynamicObject stored = type.isStored() ? Store.find(type.getName(), model.getDataEntity().getPkValue()) : null;
        if (stored != null) {
            model.load(stored);
            fire(p -> p.afterLoadData(e));
        } else {
            createNewData(e);
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        refreshEmbeddedLists();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) new ClientProxy(this);
        }
        if (serviceClass == IFormController.class) {
            return (T) new FormController(this, () -> {
                createNewData(new EventObject(this));
            });
        }
        throw new IllegalArgumentException("No service " + serviceClass.getName());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        shown.add("control metadata " + key + ": " + metadata);
    }

    /**
     * The host picks rows of a list page and confirms: the list returns the selected rows and closes; a field's
     * picker fills the field with them (one row, or the rows of a multi-reference). A row the list doesn't show is
     * refused, and the parent page shows it.
     */
    public void pick(Object... pks) {
        for (Object pk : pks) {
            if (getList().getRows().stream().noneMatch(r -> Store.key(pk).equals(r.getPkValue()))) {
                parent.record("pick refused: " + pk + " is not in the list of " + getList().getEntityId());
                return;
            }
        }
        getList().select(pks);
        returnDataToParent(getList().getSelectedRows());
        if (pickField != null) {
            boolean multi = "mulref".equals(((DynamicProperty) parent.getModel().getProperty(pickField)).getKind());
            parent.getModel().setValue(pickField, multi ? java.util.Arrays.asList(pks) : pks[0], pickRow);
        }
        close();
    }

    /** The stand-in shows each change as it happens: no actions wait for the client. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shown.add("operation result: " + result.getMessage().replace(System.lineSeparator(), " / "));
    }

    private FilterPanel filterPanel;

    /** The filter panel of a list page, built when the list first asks for its filters. */
    public FilterPanel getFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new FilterPanel(this);
        }
        return filterPanel;
    }
}
