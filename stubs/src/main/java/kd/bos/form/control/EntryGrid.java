/* Stand-in for the host platform class kd.bos.form.control.EntryGrid: the grid of an entry. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks a cell: the row gets the focus, then the listeners hear it. */
    public void cellClick(String fieldKey, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
