// Stand-in for the host platform: SQL text built in pieces, with the values of appendIn as parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /**
     * Appends "field in (?, ...)"; an empty collection matches nothing.
     */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values.isEmpty()) {
            sql.append("1 = 0");
            return this;
        }
        StringJoiner marks = new StringJoiner(",", field + " in (", ")");
        for (Object value : values) {
            marks.add("?");
            params.add(value);
        }
        sql.append(marks);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
