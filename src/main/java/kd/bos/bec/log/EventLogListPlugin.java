/*
 * Runs a list page of event job logs kept in two entities, evt_job and evt_hijob. The one queried
 * is kept in the page cache under "entityNumber" and defaults to evt_hijob;
 * LogDataProvider.getFilters writes it when it finds a "jobstate" filter with "=" and one of those
 * two names. preOpenForm turns an opening "data" map into equality filters, and setFilter limits
 * the createdate range. The provider pages and counts rows from the cached entity and masks the
 * executor. Hyperlink clicks open the focused record in a tab, and a Donothing operation deletes
 * the selected ids from the cached entity, then from the other one.
 */
package kd.bos.bec.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EventLogListPlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack {
    /**
     * Toolbar key compared in itemClick; registerListener passes the same text as a literal.
     */
    public static final String BTNBILL = "btnbill";
    public static final String TABKEY = "_submaintab_"; // 目标tab页签标识
    private static Log logger = LogFactory.getLog(EventLogListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter showParameter = (ListShowParameter) e.getSource();

        // 设置页面标题
        showParameter.setCaption(ResManager.loadKDString("事件日志", "EventLogListPlugin_0", "bos-bec-formplugin"));

        // 设置查询参数
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 获取页面参数
        Map<String, String> map = (Map<String, String>) showParameter.getCustomParam("data");
        // With no "data" map no ListFilterParameter is set, so the list opens with its default
        // filters.
        if (map == null || map.isEmpty()) {
            return;
        }
        List<QFilter> qFilters = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // 跳过为非日志字段的过滤
            if (EntityMetadataCache.getDataEntityType("evt_job").getProperty(entry.getKey()) == null) {
                continue;
            }
            // Keys are checked against evt_job even when the page will show evt_hijob. For
            // example, {"businesskey":"B1","foo":"x"}, where foo is not an evt_job property,
            // yields only businesskey = B1.
            qFilters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
        }
        listFilterParameter.setQFilters(qFilters);
        showParameter.setListFilterParameter(listFilterParameter);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String lang = RequestContext.get().getLang().toString();
        // The exceptionmessage column is kept for zh_CN or when multi-language log display is
        // enabled; otherwise it is removed.
        if ("zh_CN".equalsIgnoreCase(lang) || WfConfigurationUtil.isEnableShowMutiLangLog()) {
            return;
        }
        List<IListColumn> list = args.getListColumns();
        Iterator<IListColumn> it = list.iterator();
        while (it.hasNext()) {
            String colName = it.next().getListFieldKey();
            if ("exceptionmessage".equals(colName)) {
                it.remove();
                // Only the first exceptionmessage column is removed.
                break;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        // When PluginUtil.check rejects the createdate filters, the exception stops the query and
        // carries the three-month message to the user.
        if (!PluginUtil.check(qfilters, "createdate")) {
            throw new KDBizException(ResManager.loadKDString("“操作时间”查询范围不能超过三个月。", "EventLogListPlugin_1",
                "bos-bec-formplugin"));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        PluginUtil.removeCobPassDate(args.getFilterContainerInitEvent());
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("businesskey", "btnbill");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // This cache value is written by LogDataProvider.getFilters when a jobstate filter is
        // applied, so the link opens the form of the entity the list is showing.
        String entityNumber = getPageCache().get("entityNumber");

        if (PluginUtil.isEmpty(entityNumber)) {
            entityNumber = "evt_hijob";
        }

        // Cancelling the default link handling lets the form below open instead.
        args.setCancel(true);

        // 打开事件日志表单
        BaseShowParameter p = new BaseShowParameter();
        p.setShowTitle(false);
        p.setCaption(ResManager.loadKDString("事件日志", "EventLogListPlugin_0", "bos-bec-formplugin"));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.getOpenStyle().setTargetKey(TABKEY);

        p.setFormId(entityNumber);
        p.setPkId((Long) ((ListView) getView()).getFocusRowPkId());
        p.setStatus(OperationStatus.VIEW);
        p.setCustomParam("FID", (Long) ((ListView) getView()).getFocusRowPkId());
        // If a tab control view is found, the form opens there and its actions are sent to that
        // view; otherwise this list view shows it.
        IFormView parentView = PluginUtil.getTabControlView(getView());
        if (parentView != null) {
            parentView.showForm(p);
            getView().sendFormAction(parentView);
        } else {
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(p);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTNBILL.equals(key)) {
            // Null unless exactly one row is selected; the user has already been told why.
            ListSelectedRowCollection rows = getSelectedRow();
            if (rows != null) {
                Long jobrecordid = (Long) rows.get(0).getPrimaryKeyValue();
                PluginUtil.existBill(this, rows, jobrecordid);
            }
        }
    }

    /**
     * 获取选中行数据
     */
    public ListSelectedRowCollection getSelectedRow() {
        // Zero rows shows notSelectRow and more than one shows selectMultiRow with the count, for
        // example 3 rows gives selectMultiRow(3). In both cases null is returned, so callers only
        // ever get a single-row collection.
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            StandardTips.view(getView()).notSelectRow();
            return null;
        } else {
            if (1 < rows.size()) {
                StandardTips.view(getView()).selectMultiRow(rows.size());
                return null;
            }
            return rows;
        }
    }

    /**
     * 批量删除事件日志
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every Donothing operation on this list runs the batch delete below.
        if (args.getSource() instanceof Donothing) {
            try {
                String entityNumber = getPageCache().get("entityNumber");
                if (PluginUtil.isEmpty(entityNumber)) {
                    entityNumber = "evt_hijob";
                }
                String operationKey = "delete";
                // 勾选的日志ID
                Object[] ids
                    = PluginUtil.collectionToList(args.getListSelectedData()).toArray(new Object[0]);
                int idsLength = ids.length;
                if (ids != null && idsLength > 0) {
                    // 根据事件运行记录ID批量删除
                    // 记录页面默认的运行状态删除
                    List<Long> deleteIds = queryJobIds(entityNumber, ids);
                    // 记录数大于0可删除
                    if (deleteIds.size() > 0) {
                        OperationServiceHelper.executeOperate(operationKey, entityNumber, deleteIds.toArray(new Long[0]),
                            OperateOption.create());
                    }
                    // ids中有不能删除的记录，从另外一张表中删除
                    if (deleteIds.size() < idsLength) {
                        entityNumber = "evt_hijob".equalsIgnoreCase(entityNumber)
                            ? "evt_job" : "evt_hijob";
                        List<Long> deleteAnotherIds = queryJobIds(entityNumber, ids);
                        // 记录数大于0可删除
                        if (deleteAnotherIds.size() > 0) {
                            OperationServiceHelper.executeOperate(operationKey, entityNumber,
                                deleteAnotherIds.toArray(new Long[0]), OperateOption.create());
                        }
                    }
                }
                // Cancelling stops the Donothing operation itself. The success tip (2000 ms)
                // appears whenever no exception was thrown, including when no id matched, and the
                // selection is cleared before the refresh.
                args.setCancel(Boolean.TRUE);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EventLogListPlugin_4",
                    "bos-bec-formplugin"), 2000);
                IListView view = (IListView) this.getView();
                view.clearSelection();
                view.refresh();
            } catch (Exception e) {
                // Any failure in the lookups or deletes lands here. The cancel flag is not set on
                // this path, and the stack trace is logged at warn level.
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败，请刷新后重试。", "EventLogListPlugin_5",
                    "bos-bec-formplugin"));
                logger.warn(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * 根据ID查询可删除的记录ID
     *
     * @param entityNumber 事件日志表名 evt_job/evt_hijob
     * @param ids          事件运行记录ID
     * @return 可删除的记录ID
     */
    private List<Long> queryJobIds(String entityNumber, Object[] ids) {
        List<Long> deleteIds = new ArrayList<>();
        // Only the id column is read for rows whose id is among the given ids; an empty list comes
        // back when none match.
        QFilter filter = new QFilter("id", "in", ids);
        String properties = "id";
        try (DataSet ds = QueryServiceHelper.queryDataSet("EventLogListPlugin",
            entityNumber, properties, new QFilter[] {filter}, null)) {
            while (ds != null && ds.hasNext()) {
                deleteIds.add(ds.next().getLong("id"));
            }
        }
        return deleteIds;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so paging and counting go through the entity chosen by the
        // jobstate filter.
        args.setListDataProvider(new LogDataProvider());
    }

    /**
     * Reads list pages and the total count from evt_job or evt_hijob, taking the entity from the
     * page cache after getFilters has rewritten the jobstate condition.
     */
    class LogDataProvider extends ListDataProvider {
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // createdate desc is the default order, and it is appended as a tie-breaker when the
            // user order does not mention createdate. For example, "businesskey asc" becomes
            // "businesskey asc,createdate desc".
            String orderBy = this.getOrderByExpr();
            if (PluginUtil.isEmpty(orderBy)) {
                orderBy = "createdate desc";
            } else {
                if (!orderBy.contains("createdate")) {
                    orderBy += ",createdate desc";
                }
            }
            String properties =
                "id, lockownerid, exclusive, executionid, processinstanceid, retries, duedate, "
                    + "repeat, jobhandlertype, businesskey, operation, entitynumber, elementid,"
                    + "createdate, modifydate, srcjobid, executor, success, endtime, duration, "
                    + "state, source, rootjobid, bizkey, srctraceid, rooteventinstid,"
                    + "exceptionmessage, roottraceno";
            queryResult = new QueryResult();
            QFilter[] qFilters = this.getFilters(this.getQFilters());
            // getFilters returns null for an empty filter list or an invalid jobstate. The tip
            // asks for a state, and "1 = 0" matches no row, so an empty page is shown.
            if (qFilters == null) {
                EventLogListPlugin.this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择“事件运行状态”。", "EventLogListPlugin_6", "bos-bec-formplugin"));
                qFilters = new QFilter[] {new QFilter("1", "=", 0)};
            }
            // Read after getFilters, because getFilters may have just stored the entity chosen by
            // the jobstate filter.
            String entityNumber = EventLogListPlugin.this.getPageCache().get("entityNumber");

            if (PluginUtil.isEmpty(entityNumber)) {
                entityNumber = "evt_hijob";
            }

            // The query fetches the first start+limit rows, and the conversion skips start of
            // them. For example, start 40 and limit 20 fetch 60 rows and return rows 41 to 60.
            try (DataSet ds = QueryServiceHelper.queryDataSet("GetEvtJobDataCmd", entityNumber,
                properties, qFilters, orderBy, start + limit)) {
                DynamicObjectCollection taskDataResultCollection =
                    ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
                if (taskDataResultCollection != null && taskDataResultCollection.size() > 0) {
                    // Each executor value is replaced by its PluginUtil.desensitizeIP form before
                    // the rows reach the list.
                    for (DynamicObject dyn : taskDataResultCollection)
                        dyn.set("executor", PluginUtil.desensitizeIP(dyn.getString("executor")));
                }
                this.queryResult.setCollection(taskDataResultCollection);
                return taskDataResultCollection;
            }
        }

        @Override
        public int getRealCount() {
            // getFilters runs before the cache read, as in getData, so the count uses the entity
            // selected by the current jobstate filter.
            QFilter[] qFilters = this.getFilters(this.getQFilters());
            String entityNumber = EventLogListPlugin.this.getPageCache().get("entityNumber");

            if (PluginUtil.isEmpty(entityNumber)) {
                entityNumber = "evt_hijob";
            }

            //无需计算总记录数，直接返回
            if (qFilters == null) {
                return 0;
            }
            // count(1) is aliased as count so it can be read by name.
            try (DataSet ds = QueryServiceHelper.queryDataSet("getBecLogRealCount",
                entityNumber, "count(1) count", qFilters, null)) {
                if (ds != null && ds.hasNext()) {
                    return ds.next().getInteger("count");
                }
            }
            return 0;
        }

        /**
         * 将查询条件列表转换为条件数组
         * <p>
         * 条件为空或运行状态条件不符合规定时return null
         */
        private QFilter[] getFilters(List<QFilter> filterList) {
            // jobstate is not queried as a column; it names the entity to read. Top-level filters
            // and their nested filters are both scanned.
            if (filterList == null || filterList.size() < 1) {
                return null;
            }
            QFilter[] filters = filterList.toArray(new QFilter[0]);
            for (int i = 0; i < filters.length; i++) {
                List<QFilter.QFilterNest> nests = filters[i].getNests(true);
                if (nests != null && !nests.isEmpty()) {
                    for (int j = 0; j < nests.size(); j++) {
                        QFilter nestFilter = nests.get(j).getFilter();

                        if ("jobstate".equalsIgnoreCase(nestFilter.getProperty())) {
                            // Any operator other than "=", or a value other than the two entity
                            // names, voids the whole filter set. For example, jobstate in (...)
                            // returns null.
                            if (!"=".equalsIgnoreCase(nestFilter.getCP()) || !validateJobState(nestFilter.getValue())) {
                                return null;
                            }
                            // The entity name is stored with its original case, and the condition
                            // is rewritten in place to "1 = 1" so it no longer restricts the
                            // query.
                            EventLogListPlugin.this.getPageCache().put("entityNumber", (String) nestFilter.getValue());
                            nestFilter.__setProperty("1");
                            nestFilter.__setValue(1);
                        }
                    }

                }

                if ("jobstate".equalsIgnoreCase(filters[i].getProperty())) {
                    if (!"=".equalsIgnoreCase(filters[i].getCP()) || !validateJobState(filters[i].getValue())) {
                        return null;
                    }

                    // Same handling as for nested conditions: store the entity name, then turn
                    // this condition into "1 = 1".
                    EventLogListPlugin.this.getPageCache().put("entityNumber", (String) filters[i].getValue());
                    filters[i].__setProperty("1");
                    filters[i].__setValue(1);
                }

            }

            return filters;
        }

        /**
         * 校验事件运行参数
         */
        private boolean validateJobState(final Object value) {
            // True only for a String equal to evt_hijob or evt_job, ignoring case; null and other
            // types are rejected.
            if (value == null) {
                return false;
            }
            if (!(value instanceof String)) {
                return false;
            }
            if ("evt_hijob".equalsIgnoreCase((String) value) || "evt_job".equalsIgnoreCase((String) value)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 关闭列表自定义求和
     */
    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // The flag is set before delegating to the parent handler.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }
}
