// Stand-in for the host platform: a selected row of a list.
package kd.bos.entity.datamodel;

/**
 * In this stub name and number can be set but not read back, while the platform's row also has
 * getters for them.
 */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private String number;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
