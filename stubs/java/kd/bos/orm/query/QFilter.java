// Stand-in for the host platform: a condition on a property path ("user.enable"), with further
// conditions joined by and/or. Operators: =, !=, <>, >, >=, <, <=, in, not in. EntityStore turns it
// into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    final String property;

    final String cp;

    final Object value;

    /** Each joined condition as {"and"|"or", QFilter}, applied in order. */
    final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new Object[] {"and", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }
}
