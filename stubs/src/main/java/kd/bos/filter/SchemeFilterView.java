/* Stand-in for the host platform class kd.bos.filter.SchemeFilterView: the fields of a list's filter panel. */
package kd.bos.filter;

import java.util.List;

public class SchemeFilterView {
    private final List<FilterColumn> filterColumns;

    public SchemeFilterView(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
