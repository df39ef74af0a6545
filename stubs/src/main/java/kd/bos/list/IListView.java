/* Stand-in for the host platform interface kd.bos.list.IListView: a list's view, with its selection. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();

    Object getFocusRowPkId();
}
