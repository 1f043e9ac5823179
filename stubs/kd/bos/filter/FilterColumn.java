// Stand-in for the host platform: a column of a list's filter panel: its field and its (default) values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> values = new ArrayList<>();
    private boolean entityField = true;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** A null value clears the column. */
    public void setDefaultValue(Object value) {
        values = value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
    }

    public void setDefaultValues(List<Object> values) {
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public void setDefaultValues(Object... values) {
        setDefaultValues(Arrays.asList(values));
    }

    public List<Object> getValues() {
        return values;
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }
}
