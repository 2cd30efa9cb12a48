// Stand-in for the host platform: a handle on the thread's transaction. Closing the outermost
// handle commits, or rolls back if any handle of the transaction was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    final Connection connection;

    /** The outermost handle, or null for the outermost itself. */
    private final TXHandle outer;

    private boolean rollback;

    private boolean closed;

    TXHandle(Connection connection) {
        this.connection = connection;
        this.outer = null;
    }

    TXHandle(TXHandle outer) {
        this.connection = outer.connection;
        this.outer = outer;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer != null || closed) {
            return;
        }
        closed = true;
        TX.end();
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the outcome is already settled
            }
        }
    }
}
