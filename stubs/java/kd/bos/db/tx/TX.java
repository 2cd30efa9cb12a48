// Stand-in for the host platform: transactions on a connection bound to the thread. A nested
// required() joins the open transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle open = CURRENT.get();
        if (open != null) {
            return new TXHandle(open);
        }
        try {
            Connection con = DB.openConnection();
            con.setAutoCommit(false);
            TXHandle handle = new TXHandle(con);
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The connection of this thread's open transaction, or null.
     */
    public static Connection currentConnection() {
        TXHandle open = CURRENT.get();
        return open == null ? null : open.connection;
    }

    static void end() {
        CURRENT.remove();
    }
}
