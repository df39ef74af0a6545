/* Stand-in for the host platform class kd.bos.filter.SchemeFilterColumn: a filter panel field with the compare types it
 * offers, held in the private field compareTypes, as the platform does. */
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.CompareType;

public class SchemeFilterColumn extends FilterColumn {
    private final List<CompareType> compareTypes;

    public SchemeFilterColumn(String fieldName, List<CompareType> compareTypes) {
        super(fieldName);
        this.compareTypes = compareTypes;
    }

    /** The compare types offered, as the user sees them. */
    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
