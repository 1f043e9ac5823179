// Stand-in for the host platform: the list control. refresh() asks the page's list plug-ins and the
// registered listeners for filters (setFilter), queries the entity's rows from the store, and the
// page shows each row's columns as packageData formats them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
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
        }
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent e = new SetFilterEvent(filters);
        Map<Object, Boolean> asked = new IdentityHashMap<>();
        ((FormView) getView()).fire(p -> {
            if (p instanceof AbstractListPlugin) {
                asked.put(p, true);
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        for (SetFilterListener l : listeners(SetFilterListener.class)) {
            if (!asked.containsKey(l)) {
                l.setFilter(e);
            }
        }
        rows = Query.load(entityId, filters.toArray(new QFilter[0]), e.getOrderBy());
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
                    sb.append(", ").append(key).append('=').append("fseq".equals(key) ? String.valueOf(i + 1) : FormView.text(row.get(key)));
                }
                lines.add(sb.toString());
                continue;
            }
            for (DynamicProperty p : Meta.type(entityId).getProperties()) {
                if (p.isCollection() && !"mulref".equals(p.getKind())) {
                    continue;
                }
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(p.getName()), row, FormView.text(row.get(p.getName())));
                ((FormView) getView()).fire(plugin -> {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).packageData(e);
                    }
                });
                String text = e.getFormatValue() == null ? "" : String.valueOf(e.getFormatValue());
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

    /** With column listeners: the designed columns (the sequence, then each field) go to them, and the page shows the result. */
    private void createColumns() {
        List<CreateListColumnsListener> listeners = listeners(CreateListColumnsListener.class);
        if (listeners.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<>(Collections.singletonList("fseq"));
        Meta.type(entityId).getProperties().stream().filter(p -> !p.isCollection()).forEach(p -> keys.add(p.getName()));
        columns = new ArrayList<>();
        for (String key : keys) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            columns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        listeners.forEach(l -> l.createListColumns(args));
        record("columns of " + getKey() + ": " + columns);
    }
}
