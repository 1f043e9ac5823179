// Stand-in for the host platform: the filter panel of a list page. Its common columns come from the
// metadata ("filters"); the list plug-ins set their defaults and add columns (filterContainerInit), the
// user searches a column (filterContainerAfterSearchClick), and each entity column with values filters
// the list: a column "ref.name" or "ref.number" of a reference by the reference's id, a date column by
// its two values as a range, another column by its values.
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;

public class FilterPanel {
    private final FormView view;
    private final List<FilterColumn> columns = new ArrayList<>();

    FilterPanel(FormView view) {
        this.view = view;
        view.getType().getFilterColumns().forEach(f -> columns.add(new CommonFilterColumn(f)));
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        view.fireList(p -> p.filterContainerInit(args));
        for (FilterColumn c : columns) {
            if (!c.getValues().isEmpty()) {
                view.record("filter " + c.getFieldName() + ": " + c.getValues());
            }
        }
    }

    /** The user searches the column with these values; the list queries again. */
    public void search(String fieldName, List<Object> values) {
        columns.stream().filter(c -> c.getFieldName().equals(fieldName)).forEach(c -> c.setDefaultValues(values));
        Map<String, Object> current = new HashMap<>(2);
        current.put("FieldName", Collections.singletonList(fieldName));
        current.put("Value", values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current);
        view.fireList(p -> p.filterContainerAfterSearchClick(args));
        view.getList().refresh();
    }

    public List<QFilter> qFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn c : columns) {
            List<Object> values = c.getValues();
            if (!c.isEntityField() || values.isEmpty()) {
                continue;
            }
            String field = c.getFieldName();
            int dot = field.lastIndexOf('.');
            DynamicProperty ref = dot < 0 ? null : view.getType().getProperty(field.substring(0, dot));
            if (ref != null && "ref".equals(ref.getKind()) && field.matches(".*\\.(name|number)")) {
                field = ref.getName();
            }
            DynamicProperty p = view.getType().getProperty(field);
            if (p != null && "date".equals(p.getKind())) {
                if (values.size() == 2 && values.get(0) != null) {
                    filters.add(new QFilter(field, ">=", Host.date(values.get(0).toString())));
                }
                if (values.size() == 2 && values.get(1) != null) {
                    Calendar end = Calendar.getInstance();
                    end.setTime(Host.date(values.get(1).toString()));
                    end.add(Calendar.DAY_OF_MONTH, 1);
                    filters.add(new QFilter(field, "<", end.getTime()));
                }
            } else {
                filters.add(values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values));
            }
        }
        return filters;
    }
}
