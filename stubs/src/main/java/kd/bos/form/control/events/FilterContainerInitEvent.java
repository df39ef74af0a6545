/* Stand-in for the host platform class kd.bos.form.control.events.FilterContainerInitEvent: holds the filter panel's
 * scheme view in the private field schemeFilterView, as the platform does. */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.filter.SchemeFilterView;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SchemeFilterView schemeFilterView;

    public FilterContainerInitEvent(Object source, SchemeFilterView schemeFilterView) {
        super(source);
        this.schemeFilterView = schemeFilterView;
    }
}
