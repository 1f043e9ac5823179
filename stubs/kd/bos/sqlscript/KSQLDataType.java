// Stand-in for the host platform: the portable data type codes of preset-data scripts.
package kd.bos.sqlscript;

import java.sql.Types;

public class KSQLDataType {
    public static final int CHAR = 0;
    public static final int VARCHAR = 1;
    public static final int NCHAR = 2;
    public static final int NVARCHAR = 3;
    public static final int BINARY = 6;
    public static final int CLOB = 7;
    public static final int NCLOB = 8;
    public static final int INT = 9;
    public static final int SMALLINT = 10;
    public static final int BIGINT = 11;
    public static final int DATETIME = 12;
    public static final int FLOAT = 13;
    public static final int DECIMAL = 14;
    public static final int BLOB = 15;

    /** The code of a java.sql.Types type; a type with no code of its own is written as VARCHAR. */
    public static int javaSqlType2KSQLDataType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
                return CHAR;
            case Types.NCHAR:
                return NCHAR;
            case Types.NVARCHAR:
                return NVARCHAR;
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return CLOB;
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
                return NCLOB;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return BINARY;
            case Types.BLOB:
                return BLOB;
            case Types.INTEGER:
                return INT;
            case Types.SMALLINT:
            case Types.TINYINT:
                return SMALLINT;
            case Types.BIGINT:
                return BIGINT;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return DATETIME;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return FLOAT;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DECIMAL;
            default:
                return VARCHAR;
        }
    }
}
