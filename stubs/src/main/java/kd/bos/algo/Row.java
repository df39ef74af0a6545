/* Stand-in for the host platform interface kd.bos.algo.Row: one row of a DataSet, its columns read by
 * name ignoring case. */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    /** values: the row's columns by lower-case name. */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }
}
