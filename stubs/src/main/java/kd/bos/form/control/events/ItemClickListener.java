/* Stand-in for the host platform interface kd.bos.form.control.events.ItemClickListener. */
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
