/* Stand-in for the host platform class kd.bos.orm.query.QFilter: a condition "property compare value", with
 * nested conditions joined by AND / OR; the stand-in's entity store evaluates it on the stored objects. */
package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Adds the filter as an AND condition to this one and returns this. */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    /** Adds the filter as an OR condition to this one and returns this. */
    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    /** The nested conditions in order; with includeChildNests, each one followed by its own nests. */
    public List<QFilterNest> getNests(boolean includeChildNests) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (includeChildNests) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** SQL-like text, e.g. {@code createdate >= '2024-01-01 00:00:00' AND createdate <= '2024-01-31 23:59:59'}. */
    @Override
    public String toString() {
        String text = property + " " + cp + " " + format(value);
        String lastOp = null;
        for (QFilterNest nest : nests) {
            if (lastOp != null && !lastOp.equals(nest.op)) {
                text = "(" + text + ")";
            }
            String nested = nest.filter.toString();
            text += " " + nest.op + " " + (nest.filter.nests.isEmpty() ? nested : "(" + nested + ")");
            lastOp = nest.op;
        }
        return text;
    }

    private static String format(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(QFilter::format).collect(Collectors.joining(",", "(", ")"));
        }
        if (value instanceof DynamicObject) {
            return format(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        if (value instanceof String || value instanceof Character) {
            return "'" + value.toString().replace("'", "''") + "'";
        }
        return String.valueOf(value);
    }

    /** A condition nested in a filter, with the operator ("AND" or "OR") that joins it. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
