// Stand-in for the host platform: gives the reader of a database's table structure.
package kd.bos.db.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.xdb.tablemanager.meta.Column;

public class MetaFactory {
    public static MetaFactory getMeta(DBType type) {
        return new MetaFactory();
    }

    /** The columns of a table, in their order. */
    public List<Column> queryColumns(DBRoute route, String table) {
        List<Column> columns = new ArrayList<>();
        for (FieldInfo info : DB.getFieldInfo(route, table)) {
            columns.add(new Column(info.getFieldName()));
        }
        return columns;
    }
}
