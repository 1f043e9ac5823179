// Stand-in for the host platform: a column of a table as the database describes it.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;
    private final int jdbcDataType;
    private final int dataPrecision;
    private final int dataScale;

    public FieldInfo(String fieldName, String dataType, int jdbcDataType, int dataPrecision, int dataScale) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.jdbcDataType = jdbcDataType;
        this.dataPrecision = dataPrecision;
        this.dataScale = dataScale;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The type's plain name, such as varchar or decimal. */
    public String getDataType() {
        return dataType;
    }

    /** The type as a java.sql.Types code. */
    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }
}
