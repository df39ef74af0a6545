/* Stand-in for the host platform class kd.bos.form.control.AbstractGrid: a grid over an entry, with its selection. */
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryState getEntryState() {
        return new EntryState();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows of the grid. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** The state of the grid on the client: the selected rows, or else the focused row. */
    public class EntryState {
        public int[] getSelectedRows() {
            if (selectRows.length > 0) {
                return selectRows;
            }
            int focus = getModel().getEntryCurrentRowIndex(getKey());
            return focus < 0 ? new int[0] : new int[] {focus};
        }
    }
}
