/* Stand-in for the host platform interface kd.bos.algo.DataSet: the rows of a query, read once in order. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<String> columns;
    private final Iterator<Row> rows;

    /** columns: the names in select order; rows: each row's values by column name. */
    public DataSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        List<Row> list = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> lower = new LinkedHashMap<>();
            row.forEach((k, v) -> lower.put(k.toLowerCase(), v));
            list.add(new Row(lower));
        }
        this.rows = list.iterator();
    }

    /** The column names in select order. */
    public List<String> getColumnNames() {
        return columns;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
