/*
 * Lists abnormal event subscriptions and drives their toolbar: it enables or disables the relieve
 * and view-instance buttons from the selected rows, and reacts to operations by opening the add
 * dialog, relieving records, or opening instance and history lists. The add dialog's return data
 * comes back through closedCallBack, which registers each subscription through the event service
 * and refreshes the list. Instance and history tabs are remembered in the page cache as JSON maps
 * from subscription id to page id, so a second request for the same subscription reactivates the
 * open tab. beforeClosed clears those maps.
 */
package kd.bos.bec.rule.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

public class EvtAbnormalSubsListPlugin extends AbstractListPlugin {

    private static final String OPENED_HISTORICPAGE_IDS = "openedHistoricPageIds";
    private static final String OPENED_INSTPAGE_IDS = "openedInstPageIds";
    private static final String OPERATE_ADD = "addabnormalsub";
    private static final String OPERATE_RELIEVE = "abnormalsubrelieve";
    private static final String OPERATE_VIEWHISTORY = "abnormalsubviewhistory";
    private static final String OPERATE_VIEWINST = "abnormalsubviewinst";
    private static final String BAR_RELIEVE = "bar_relieve";
    private static final String BAR_VIEWINST = "bar_viewinst";
    private static final String SUBSCRIPTIONID = "subscriptionid";
    private static final String DEALOPTION = "dealoption";
    private static final String EXPLAIN = "explain";

    /**
     * Recomputes button states on each click from the current selection; with nothing selected
     * both buttons stay enabled, matching what refresh sets.
     */
    @Override
    public void listRowClick(final ListRowClickEvent evt) {
        super.listRowClick(evt);
        Boolean canShowRelieveBtn = Boolean.TRUE;
        Boolean canShowViewInstBtn = Boolean.TRUE;
        final ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
        final List<Long> abnormalSubIds = new ArrayList<>(10);
        if (rows != null && !rows.isEmpty()) {
            for (final ListSelectedRow row : rows) {
                abnormalSubIds.add((Long)row.getPrimaryKeyValue());
            }
            // Only the subState field is loaded, which is all the checks below read.
            final List<EvtAbnormalSubEntity> evtAbnormalSubEntitys = getEvtAbnormalSubEntitys(abnormalSubIds, "subState");
            if (WfUtils.isEmptyForCollection(evtAbnormalSubEntitys)) {
                getView().showTipNotification(ResManager.loadKDString("所选数据已不存在，请刷新列表。", "EvtAbnormalSubsListPlugin_3", "bos-bec-formplugin", new Object[0]));
                return;
            }
            // One selected record in state "2" is enough to disable relieve for the whole
            // selection.
            for (final EvtAbnormalSubEntity entity : evtAbnormalSubEntitys) {
                if ("2".equals(entity.getSubState())) {
                    canShowRelieveBtn = Boolean.FALSE;
                    break;
                }
            }
            // Entry 0 is taken to be the single selected row. For example, two rows selected gives
            // a size of 2, so view-instance is disabled whatever their states; one row in state
            // "1" or "2" enables it.
            if (rows.size() == 1 && ("1".equals(evtAbnormalSubEntitys.get(0).getSubState()) || "2".equals(evtAbnormalSubEntitys.get(0).getSubState()))) {
                canShowViewInstBtn = Boolean.TRUE;
            }
            else {
                canShowViewInstBtn = Boolean.FALSE;
            }
        }
        this.getView().setEnable(canShowRelieveBtn, new String[]{BAR_RELIEVE});
        this.getView().setEnable(canShowViewInstBtn, new String[]{BAR_VIEWINST});
    }

    /**
     * Runs after the platform operation finishes; relieve is followed by refresh so the list and
     * buttons reflect the new data.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        final String key = evt.getOperateKey();
        switch (key) {
            case OPERATE_ADD: {
                this.showAddAbnormal();
                break;
            }
            case OPERATE_RELIEVE: {
                this.relieve();
                this.refresh();
                break;
            }
            case OPERATE_VIEWHISTORY: {
                this.viewHistory();
                break;
            }
            case OPERATE_VIEWINST: {
                this.viewInst();
                break;
            }
        }
    }

    /**
     * Opens the add dialog modally; its close callback carries OPERATE_ADD as action id, which
     * closedCallBack matches.
     */
    private void showAddAbnormal() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("evt_addabnomalsub");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, OPERATE_ADD));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        final Object returnData = closedCallBackEvent.getReturnData();
        // A blank return, such as a dialog closed without confirming, skips everything, including
        // super and refresh.
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        if (OPERATE_ADD.equalsIgnoreCase(actionId)) {
            // The map layout is the one the add dialog returns: a list of Long ids, a deal option
            // string and a LocaleString explanation.
            final Map<String, Object> result = (Map<String, Object>)returnData;
            final List<Long> subscriptionIds = (List<Long>)result.get(SUBSCRIPTIONID);
            final String dealOption = (String) result.get(DEALOPTION);
            final LocaleString explain = (LocaleString) result.get(EXPLAIN);
            // Adds one abnormal record per chosen subscription, each through its own service call.
            for (final Long subscriptionId : subscriptionIds) {
                EvtUtils.getEvtService().addOneAbnormalSub(subscriptionId, dealOption, explain);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("添加异常订阅成功。", "EvtAbnormalSubsListPlugin_4", "bos-bec-formplugin", new Object[0]));
        }
        // Any non-blank return refreshes the list, not only the add action.
        super.closedCallBack(closedCallBackEvent);
        this.refresh();
    }

    /**
     * getSubscriptionId yields null when several rows are selected (a tip is already shown), and
     * -1 when nothing is selected or the record no longer exists.
     */
    private void viewInst() {
        final Long subscriptionId = this.getSubscriptionId();
        if (subscriptionId == null) {
            return;
        }
        final String ids = this.getPageCache().get(OPENED_INSTPAGE_IDS);
        // The cache holds a JSON map from subscription id string to the page id of the tab opened
        // for it.
        final Map<String, String> idsMap = (ids != null) ? SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<String, String>();
        final String subscriptionIdStr = String.valueOf(subscriptionId);
        final String pageId = idsMap.get(subscriptionIdStr);
        final IFormView openedView = this.getView().getView(pageId);
        // Reuses an already open tab for this subscription instead of opening a duplicate.
        if (pageId != null && openedView != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
            return;
        }
        final ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_abnormalinstance");
        parameter.setFormId("bos_list");
        final ListFilterParameter listFilterParameter = new ListFilterParameter();
        // With -1 no filter is set, so the instance list opens unfiltered; it is still cached
        // under the key "-1".
        if (subscriptionId != -1L) {
            final QFilter qFilter = new QFilter("executionid", "=", subscriptionId);
            listFilterParameter.setFilter(qFilter);
        }
        parameter.setListFilterParameter(listFilterParameter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
        // The page id is read only after showForm and is stored so later calls can find this tab.
        idsMap.put(subscriptionIdStr, parameter.getPageId());
        this.getPageCache().put(OPENED_INSTPAGE_IDS, SerializationUtils.toJsonString(idsMap));
    }

    /**
     * Maps the single selected abnormal record to its subscription id by loading only the
     * subscriptionId field.
     */
    private Long getSubscriptionId() {
        final ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        Long subscriptionId = -1L;
        if (rows != null && rows.size() > 0) {
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvtAbnormalSubsListPlugin_1", "bos-bec-formplugin", new Object[0]));
                return null;
            }
            final List<Long> abnormalSubIds = new ArrayList<>(1);
            abnormalSubIds.add((Long)rows.get(0).getPrimaryKeyValue());
            final List<EvtAbnormalSubEntity> entities = this.getEvtAbnormalSubEntitys(abnormalSubIds, "subscriptionId");
            if (WfUtils.isEmptyForCollection(entities)) {
                return subscriptionId;
            }
            subscriptionId = entities.get(0).getSubscriptionId();
        }
        return subscriptionId;
    }

    /**
     * Same tab-reuse flow as viewInst, but opens the historic abnormal subscription list filtered
     * on subscriptionId and keeps its own cache entry.
     */
    private void viewHistory() {
        final Long subscriptionId = this.getSubscriptionId();
        if (subscriptionId == null) {
            return;
        }
        final String ids = this.getPageCache().get(OPENED_HISTORICPAGE_IDS);
        final Map<String, String> idsMap = (ids != null) ? SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<String, String>();
        final String subscriptionIdStr = String.valueOf(subscriptionId);
        final String pageId = idsMap.get(subscriptionIdStr);
        final IFormView openedView = this.getView().getView(pageId);
        if (pageId != null && openedView != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
            return;
        }
        final ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_hiabnormalsubs");
        parameter.setFormId("bos_list");
        final ListFilterParameter listFilterParameter = new ListFilterParameter();
        if (subscriptionId != -1L) {
            final QFilter qFilter = new QFilter("subscriptionId", "=", subscriptionId);
            listFilterParameter.setFilter(qFilter);
        }
        parameter.setListFilterParameter(listFilterParameter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
        idsMap.put(subscriptionIdStr, parameter.getPageId());
        this.getPageCache().put(OPENED_HISTORICPAGE_IDS, SerializationUtils.toJsonString(idsMap));
    }

    /**
     * Relieves each selected row by its primary key, the abnormal record id, not the subscription
     * id; with no selection the helper has already shown a tip.
     */
    private void relieve() {
        final ListSelectedRowCollection rows = this.getSelectedRowListWithShowTip();
        if (rows != null && WfUtils.isNotEmptyForCollection(rows)) {
            for (final ListSelectedRow row : rows) {
                EvtUtils.getEvtService().relieveAbnormalSub((Long)row.getPrimaryKeyValue());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("恢复异常订阅成功。", "EvtAbnormalSubsListPlugin_5", "bos-bec-formplugin", new Object[0]));
        }
    }

    /**
     * selectFields limits which fields are loaded, so callers may only read the fields they name.
     */
    private List<EvtAbnormalSubEntity> getEvtAbnormalSubEntitys(final List<Long> abnormalSubList, String selectFields) {
        return EvtUtils.getEvtService().findEvtAbnormalSubEntitysBySubId(abnormalSubList, selectFields);
    }

    /**
     * Returns null rather than an empty collection after showing the tip, so callers must check
     * for null.
     */
    private ListSelectedRowCollection getSelectedRowListWithShowTip() {
        final ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            return rows;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvtAbnormalSubsListPlugin_2", "bos-bec-formplugin", new Object[0]));
        return null;
    }

    /**
     * Drops both tab maps when the list closes so stale page ids are not looked up later.
     */
    public void beforeClosed(final BeforeClosedEvent e) {
        this.getPageCache().remove(OPENED_HISTORICPAGE_IDS);
        this.getPageCache().remove(OPENED_INSTPAGE_IDS);
    }

    /**
     * Clearing the selection means no row click follows, so both buttons are reset to enabled here
     * to match the empty-selection state.
     */
    private void refresh() {
        final IListView view = (IListView)this.getView();
        view.clearSelection();
        this.getView().setEnable(Boolean.TRUE, new String[]{BAR_RELIEVE});
        this.getView().setEnable(Boolean.TRUE, new String[]{BAR_VIEWINST});
        view.refresh();
    }
}
