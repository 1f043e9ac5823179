// Stand-in for the host platform: the list control. refresh() asks the page's list plug-ins and the
// registered listeners for filters (setFilter), queries the entity's rows from the store, and the
// page shows each row's columns as packageData formats them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Meta;
import standin.Query;

public class BillList extends Control {
    private String entityId;
    private QFilter filter;
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private List<DynamicObject> rows = Collections.emptyList();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private List<IListColumn> columns;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        listen(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    /** The host selects rows by their ids; the last is the current one. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        currentSelectedRowInfo = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public void refresh() {
        createColumns();
        List<QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
            LinkQueryPkIdCollection pks = ((ListShowParameter) getView().getFormShowParameter()).getLinkQueryPkIdCollection();
            if (pks != null) {
                filters.add(new QFilter("id", "in", pks));
            }
            filters.addAll(((FormView) getView()).getFilterPanel().qFilters());
        }
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent e = new SetFilterEvent(filters);
        Map<Object, Boolean> asked = new IdentityHashMap<>();
        ((FormView) getView()).fireList(p -> {
            asked.put(p, true);
            p.setFilter(e);
        });
        for (SetFilterListener l : listeners(SetFilterListener.class)) {
            if (!asked.containsKey(l)) {
                l.setFilter(e);
            }
        }
        rows = Query.load(entityId, filters.toArray(new QFilter[0]), null);
        record("list " + getKey() + ": " + rows.size() + " rows");
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Each row as the page shows it: its id and each column, formatted by the list plug-ins' packageData. */
    public List<String> describeRows() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder sb = new StringBuilder(getKey() + "[" + i + "]: id=" + row.getPkValue());
            if (columns != null) {
                for (IListColumn column : columns) {
                    String key = column.getListFieldKey();
                    if (column instanceof AbstractListColumn && ((AbstractListColumn) column).getVisible() == 0) {
                        continue;
                    }
                    sb.append(", ").append(key).append('=').append("fseq".equals(key) ? String.valueOf(i + 1) : cell(row, key));
                }
                lines.add(sb.toString());
                continue;
            }
            for (DynamicProperty p : Meta.type(entityId).getProperties()) {
                if (p.isCollection() && !"mulref".equals(p.getKind())) {
                    continue;
                }
                String text = cell(row, p.getName());
                if (!text.isEmpty()) {
                    sb.append(", ").append(p.getName()).append('=').append(text);
                }
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        listen(listener);
    }

    /**
     * With designed columns (the metadata's "listcolumns") or column listeners: the columns (the designed ones, else
     * the sequence and each field) go to the list plug-ins and the listeners, and the page shows the visible ones.
     */
    private void createColumns() {
        List<CreateListColumnsListener> listeners = listeners(CreateListColumnsListener.class);
        List<String> keys = new ArrayList<>(Meta.type(entityId).getListColumns());
        if (listeners.isEmpty() && keys.isEmpty()) {
            return;
        }
        if (keys.isEmpty()) {
            keys.add("fseq");
            Meta.type(entityId).getProperties().stream().filter(p -> !p.isCollection()).forEach(p -> keys.add(p.getName()));
        }
        columns = new ArrayList<>();
        for (String key : keys) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            columns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        ((FormView) getView()).fireList(p -> p.beforeCreateListColumns(args));
        listeners.forEach(l -> l.createListColumns(args));
        record("columns of " + getKey() + ": " + columns.stream().filter(c -> !(c instanceof AbstractListColumn)
                || ((AbstractListColumn) c).getVisible() != 0).collect(Collectors.toList()));
    }

    /**
     * A cell as packageData formats it: a field's column (ColumnDesc) starts from the field's value, a column
     * of no field (DynamicTextColumnDesc) from nothing. Unless the plug-ins set the text, the cell shows the
     * row's value after packageData (which may change the row).
     */
    private String cell(DynamicObject row, String key) {
        boolean field = row.containsProperty(key.split("\\.")[0]);
        String text = field ? FormView.text(row.get(key)) : "";
        PackageDataEvent e = new PackageDataEvent(field ? new ColumnDesc(key) : new DynamicTextColumnDesc(key), row, text);
        ((FormView) getView()).fireList(p -> p.packageData(e));
        if (e.getFormatValue() != text) {
            return e.getFormatValue() == null ? "" : String.valueOf(e.getFormatValue());
        }
        return field ? FormView.text(row.get(key)) : "";
    }
}
