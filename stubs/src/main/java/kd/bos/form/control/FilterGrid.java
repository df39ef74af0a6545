/* Stand-in for the host platform class kd.bos.form.control.FilterGrid: the filter condition editor over an entity's fields. */
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys;
    private FilterCondition condition = new FilterCondition();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    /** Shows a condition, or clears it when given anything else (an empty list). */
    public void SetValue(Object value) {
        condition = value instanceof FilterCondition ? (FilterCondition) value : new FilterCondition();
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    /** The condition the user has entered. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
