// Stand-in for the host platform's API: a query condition ("=", "!=", "in"), joined to others by and().
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String field;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter.matches(row));
    }

    /**
     * A dotted field goes through references and entry collections; any value that it reaches may
     * satisfy the condition.
     */
    public boolean matches(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, field.split("\\."), 0, found);
        return found.stream().anyMatch(this::test) && ands.stream().allMatch(other -> other.matches(row));
    }

    /**
     * Only "=", "!=" and "in" are known here, and any other operator throws; the platform's
     * QFilter also takes comparisons such as ">" and "like".
     */
    private boolean test(Object fieldValue) {
        switch (op) {
            case "=":
                return same(fieldValue, value);
            case "!=":
                return !same(fieldValue, value);
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return options.stream().anyMatch(option -> same(fieldValue, option));
            default:
                throw new UnsupportedOperationException("operator " + op);
        }
    }

    private static void collect(DynamicObject row, String[] path, int index, List<Object> found) {
        Object value = row.get(path[index]);
        if (index == path.length - 1) {
            found.add(value);
        } else if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).forEach(entry -> collect(entry, path, index + 1, found));
        } else if (value != null) {
            collect(row.getDynamicObject(path[index]), path, index + 1, found);
        }
    }

    /** References compare by their ids, numbers by value, anything else by its text. */
    public static boolean same(Object left, Object right) {
        Object a = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        Object b = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
