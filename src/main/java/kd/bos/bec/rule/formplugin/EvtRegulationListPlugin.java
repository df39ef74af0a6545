/*
 * Handles enable and disable operations on the regulation list by writing the status column
 * directly for every selected row. A success notice appears only when rows were updated, and the
 * list is then refreshed with its selection cleared.
 */
package kd.bos.bec.rule.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.workflow.engine.WfDBUtils;

public class EvtRegulationListPlugin extends AbstractListPlugin {
    private static final String OPERATE_RULEENABLE = "ruleenable";
    private static final String OPERATE_RULEDISABLE = "ruledisable";

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        final String key = evt.getOperateKey();
        // The enable and disable keys are checked separately, so at most one branch runs for a
        // given operation.
        if (OPERATE_RULEENABLE.equals(key) && this.statusConvert("1")) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("启用成功。", "EvtRegulationListPlugin_1",
                            "bos-bec-formplugin", new Object[0]));
        }
        if (OPERATE_RULEDISABLE.equals(key) && this.statusConvert("0")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "EvtRegulationListPlugin_3",
                    "bos-bec-formplugin", new Object[0]));
        }
    }

    /**
     * Sets fstatus to the given value ("1" on enable, "0" on disable) for each selected primary
     * key and returns true. An empty selection shows a tip and returns false; a null selection
     * returns false without a tip.
     */
    private boolean statusConvert(final String status) {
        final ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null) {
            if (!rows.isEmpty()) {
                // One single-element parameter array per row fills the fid placeholder.
                final List<Object[]> ids = new ArrayList<>(rows.size());
                for (final ListSelectedRow row : rows) {
                    ids.add(new Object[] { row.getPrimaryKeyValue() });
                }
                final String sql = "update t_evt_regulation set fstatus='" + status + "' where fid= ? ;";
                // Runs the updates in batches of 100 rows.
                WfDBUtils.executeBatch(sql, ids, 100);
                this.refresh();
                return true;
            }
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "EvtRegulationListPlugin_2", "bos-bec-formplugin", new Object[0]));
        }
        return false;
    }

    private void refresh() {
        final IListView view = (IListView) this.getView();
        view.clearSelection();
        view.refresh();
    }
}
