// Stand-in for the host platform: plain JDBC on the one H2 database named by the system property
// db.url (read on every call, so a new URL is a new database). The first time a URL is met, every
// classpath resource schema/*.sql runs on it. Inside TX.required() the thread's transaction
// connection is used.
package kd.bos.db;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    private static final Set<String> READY_URLS = new HashSet<>();

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /**
     * The rows are read at once, so the data set holds no connection.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, DataSet::new);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Ids come from the database sequence seq_id, whatever the table.
     */
    public static long genLongId(String tableName) {
        return query(DBRoute.base, "select next value for seq_id", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static long genGlobalLongId() {
        return genLongId(null);
    }

    /**
     * A new connection to the database of db.url (autocommit on), set up with the schema on first use.
     */
    public static Connection openConnection() throws SQLException {
        String url = System.getProperty("db.url", DEFAULT_URL);
        Connection con = DriverManager.getConnection(url);
        synchronized (READY_URLS) {
            if (!READY_URLS.contains(url)) {
                try (Statement st = con.createStatement()) {
                    for (URL script : ClasspathResources.list("schema", ".sql")) {
                        st.execute(ClasspathResources.read(script));
                    }
                } catch (SQLException e) {
                    con.close();
                    throw e;
                }
                READY_URLS.add(url);
            }
        }
        return con;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection txConnection = TX.currentConnection();
            if (txConnection != null) {
                return work.run(txConnection);
            }
            try (Connection con = openConnection()) {
                return work.run(con);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
