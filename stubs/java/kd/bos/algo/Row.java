// Stand-in for the host platform: one row of a DataSet, columns found by label without regard to case.
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Timestamp getTimestamp(String column) {
        return (Timestamp) values.get(column);
    }
}
