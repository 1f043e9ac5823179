// Stand-in for the host platform: database access. Each route key has its own embedded H2 database
// (in memory, kept for the run), with KSQL_USERTABLES as a view of its tables' names.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.KDException;

/**
 * Each call in this stub opens and closes its own connection, which also recreates the view if it
 * is missing. Nothing therefore ties two calls into one transaction, and any failure is rethrown
 * as a KDException that names the route.
 */
public class DB {
    private static final String TABLES_VIEW = "CREATE VIEW IF NOT EXISTS KSQL_USERTABLES AS SELECT LOWER(TABLE_NAME) KSQL_TABNAME"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'";

    private static Connection connect(DBRoute route) throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement st = con.createStatement()) {
            st.execute(TABLES_VIEW);
        }
        return con;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = connect(route); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDException(e, "SQL failed on " + route.getRouteKey() + ": " + e.getMessage());
        }
    }

    /** Runs statements (the host creates and fills its tables with it). */
    public static void execute(DBRoute route, String sql) {
        try (Connection con = connect(route); Statement st = con.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new KDException(e, "SQL failed on " + route.getRouteKey() + ": " + e.getMessage());
        }
    }

    /**
     * Always gives H2 here, for any route, where the platform reports the type of the route's
     * actual database.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return meta(route, (md, result) -> {
            try (ResultSet rs = md.getColumns(null, "PUBLIC", table.toUpperCase(Locale.ENGLISH), null)) {
                while (rs.next()) {
                    int type = rs.getInt("DATA_TYPE");
                    result.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH),
                            JDBCType.valueOf(type).getName().toLowerCase(Locale.ENGLISH), type, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
                }
            }
        });
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return meta(route, (md, result) -> {
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table.toUpperCase(Locale.ENGLISH))) {
                while (rs.next()) {
                    result.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
                }
            }
        });
    }

    private interface MetaReader<T> {
        void read(DatabaseMetaData md, List<T> result) throws SQLException;
    }

    private static <T> List<T> meta(DBRoute route, MetaReader<T> reader) {
        List<T> result = new ArrayList<>();
        try (Connection con = connect(route)) {
            reader.read(con.getMetaData(), result);
        } catch (SQLException e) {
            throw new KDException(e, "SQL failed on " + route.getRouteKey() + ": " + e.getMessage());
        }
        return result;
    }
}
