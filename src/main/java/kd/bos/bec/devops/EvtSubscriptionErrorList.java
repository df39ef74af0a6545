/*
 * Backs a list report that counts, per event subscription, how many executions failed out of the
 * total, ranked by failure count. Before the query, setFilter rejects a creation-date range longer
 * than seven days. beforeCreateListDataProvider installs LogDataProvider, which turns the list
 * filters into its own SQL and returns one page. A row link opens the evt_deadletterjob list for
 * the focused row in a new main tab, and the btnbill item works on exactly one selected row. Sums
 * are disabled.
 */
package kd.bos.bec.devops;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bec.util.PluginUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

/**
 *描述:事件监听异常分析报表插件
 */
public class EvtSubscriptionErrorList extends AbstractListPlugin implements ClickListener,
     IConfirmCallBack {
    public static final String BTNBILL = "btnbill";
    public static final String TABKEY = "_submaintab_";


    /**
     * The exception aborts this filter change with the message, so an over-long range is never
     * queried.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        if (!check(qfilters, "createdate")) {
            throw new KDBizException(ResManager.loadKDString("执行时间查询范围不能超过7天。",
                "EvtSubscriptionDurationList_1", "bos-bec-formplugin",
                new Object[0]));
        }
    }

    /**
     * 校验日期超过7天不允许
     */
    private boolean check(List<QFilter> qfilters, String date) {
        // Only a violation returns false; every other path, including missing filters and
        // unparsable dates, returns true.
        boolean checkResult = true;
        if (qfilters != null && !qfilters.isEmpty()) {
            for (QFilter filter : qfilters) {
                /** 只校验指定的日期字段 **/
                if (!date.equals(filter.getProperty())) {
                    continue;
                }
                String filterStr = filter.toString();
                /** 存在嵌套条件时，从过滤串中截取开始时间和结束时间 **/
                List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
                // A range with both ends appears as nested conditions; a createdate filter without
                // nests is not checked.
                if (qfilterNests != null && !qfilterNests.isEmpty()) {
                    String startTime = null;
                    String endTime = null;
                    // Cuts the quoted literals out of the filter text: the first becomes the
                    // start, the second the end.
                    filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                    startTime = filterStr.substring(0, filterStr.indexOf('\''));
                    filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                    filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                    endTime = filterStr.substring(0, filterStr.indexOf('\''));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date startDate = simpleDateFormat.parse(startTime);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(startDate);
                        // The limit is start plus seven days at the same time of day; an end equal
                        // to it is allowed.
                        cal.add(Calendar.DAY_OF_WEEK, 7);
                        startDate = cal.getTime();
                        Date endDate = simpleDateFormat.parse(endTime);
                        int compare = endDate.compareTo(startDate);
                        if (compare <= 0) {
                            checkResult = true;
                        } else {
                            // One range over the limit fails the whole check without looking at
                            // later filters.
                            return false;
                        }
                    } catch (ParseException px) {
                        return checkResult;
                    }
                }
            }
        } else {
            return true;
        }
        return checkResult;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        PluginUtil.removeCobPassDate(args.getFilterContainerInitEvent());
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens for clicks on businesskey and on btnbill.
        this.addClickListeners(new String[] {"businesskey", BTNBILL});
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Stops the default link handling so only the list opened below appears.
        args.setCancel(true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.NonModal);
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.setBillFormId("evt_deadletterjob");
        parameter.setFormId("bos_list");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // No state condition is added: every dead-letter job whose executionid equals the focused
        // row's key is shown.
        QFilter qFilter = new QFilter("executionid", "=",
            ((IListView) this.getView()).getFocusRowPkId());
        listFilterParameter.setFilter(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        // Overrides the NonModal style set above, so the list opens in a new main-page tab at
        // TABKEY.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTNBILL.equals(key)) {
            ListSelectedRowCollection rows = this.getSelectedRow();
            if (rows != null) {
                // Reached only with one row selected; the key must be a Long or the cast fails.
                Long jobrecordid = (Long) rows.get(0).getPrimaryKeyValue();
                PluginUtil.existBill(this, rows, jobrecordid);
            }
        }
    }

    /**
     * Null for an empty or multiple selection, after a two-second tip naming the problem; for a
     * multiple selection the row count is formatted into the message.
     */
    public ListSelectedRowCollection getSelectedRow() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "EventLogListPlugin_3",
                    "bos-bec-formplugin",
                    new Object[0]), 2000);
            rows = null;
        } else if (1 < rows.size()) {
            this.getView().showTipNotification(
                String.format(
                    ResManager.loadKDString("请选择一行数据，您当前选择了%s行。", "EventLogListPlugin_2",
                        "bos-bec-formplugin", new Object[0]),
                    rows.size()),
                2000);
            rows = null;
        }
        return rows;
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Hands the list a provider that runs the custom SQL below.
        args.setListDataProvider(new LogDataProvider());
    }
    
    /**
     * LogDataProvider 自定义sql查询
     *
     */
    private static class LogDataProvider extends ListDataProvider {

        /**
         * Holds the page of the most recent getData call; each call replaces it.
         */
        private QueryResult queryResult = null;
       
        public QueryResult getQueryResult() {
            return queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Any sort from the list is used as-is in ORDER BY and must refer to an alias in the
            // select list.
            String orderBy = this.getOrderByExpr();
            if (PluginUtil.isEmpty(orderBy)) {
                /** 默认按照异常数降序 **/
                orderBy = "erroredtotal desc";
            }
            // Bound to both ? placeholders, which take the locale for the subscription and service
            // name tables in that order.
            String lang = RequestContext.get().getLang().toString();
            String filterStr = buildFilter();
            /** 已经构建好的查询参数 **/
            String createDate = null;
            QFilter[] filters = this.getQFilters().toArray(new QFilter[0]);
            for (int i = 0; i < filters.length; i++) {
                // The createdate condition goes into the inner subquery as text; the last such
                // filter found is the one used.
                if ("createdate".equalsIgnoreCase(filters[i].getProperty())) {
                    createDate = filters[i].toString();
                }
            }
            StringBuilder sql = new StringBuilder();
            sql.append("select top ");
            // Over-fetches start + limit rows and the ORM step drops the first start: with 10 rows
            // per page, page 3 (start 20) reads 30 rows and keeps the last 10.
            sql.append(start + limit);
            sql.append(" A.fnumber subscriptionnumber,");
            sql.append("case when B.fname is null then A.fname else B.fname end  subscriptionname,");
            sql.append(
                "case when C.fname is null then E.fname else C.fname end  servicename,");
            sql.append("D.id subscriptionid,");
            sql.append("D.id,");
            sql.append("D.erroredtotal,");
            sql.append("D.total ");
            // Sums failures and totals per subscription in t_wf_evtinstancecollect before the
            // joins add names, so each row holds one subscription's failure count next to its
            // total count.
            sql.append("from (select fsubscriptionid id,sum(ferroredtotal) erroredtotal,sum(ftotal) total from t_wf_evtinstancecollect ");
            if (createDate != null) {
                // Renames createdate to the table column fcreatedate wherever it appears, such as
                // both bounds of a range.
                sql.append("where ").append(createDate.replaceAll("createdate", "fcreatedate"));
            }
            sql.append(" group by fsubscriptionid)D ");
            sql.append("left join t_evt_subscription A on D.id = A.fid ");
            sql.append("left join t_evt_subscription_l B on A.fid = B.fid and B.flocaleid = ? ");
            sql.append("left join t_evt_service_l C on A.fservice = C.fid and C.flocaleid = ? ");
            sql.append("left join t_evt_service E on A.fservice = E.fid ");
            // Number filters apply after the joins because they test A.FNUMBER; subscriptions with
            // no matching A row then drop out.
            if (!WfUtils.isEmpty(filterStr)) {
                sql.append("where ").append(filterStr);
            }
            sql.append("order by ");
            sql.append(orderBy);
            queryResult = new QueryResult();
            try(DataSet ds = DB.queryDataSet("EvtSubscriptionDurationList.queryGridData",
                DBRoute.workflow, sql.toString(),
                new Object[] {lang, lang})){
                DynamicObjectCollection results = ORM.create()
                    .toPlainDynamicObjectCollection(ds, start, limit);
                // With no rows, a non-null empty collection and a count of 0 are returned.
                if (null == results || results.getDynamicObjectType() == null
                        || 0 == results.size()) {
                    DynamicObjectType dt = new DynamicObjectType();
                    queryResult.setCollection(new DynamicObjectCollection(dt, new Object()));
                    queryResult.setDataCount(0);
                    return queryResult.getCollection();
                }
                queryResult.setCollection(results);
                // Records the page size, not the full result size, as the data count.
                queryResult.setDataCount(results.size());
                return results;
            }
           
        }

        /**
         * 构建高级过滤条件查询条件
         */
        private String buildFilter() {
            // Each non-empty ftlike condition adds one or more A.FNUMBER LIKE tests, all joined by
            // OR; filters of other kinds are left out.
            List<QFilter> filters = this.getQFilters();
            StringBuilder sb = new StringBuilder();
            if (filters.isEmpty()) {
                return sb.toString();
            }
            int len = filters.size();
            for (int j = 0; j < len; j++) {
                QFilter f = filters.get(j);
                if (f.getCP().equals("ftlike") && WfUtils.isNotEmptyString(f.getValue())) {
                    if (sb.length() > 0) {
                        // 过滤条件之间用或连接
                        sb.append(" or ");
                    }
                    // 转义单引号，防止拼接进SQL
                    String value = f.getValue().toString().replace("'", "''");
                    if (value.contains("#")) {
                        // Text after the first '#' (and before any second one) is the search term;
                        // it is matched anywhere in the number.
                        String like = value.split("#", -1)[1];
                        if (like.contains("\b")) {
                            // A backspace character splits the term into several numbers, each
                            // tried with its own LIKE and joined by OR; x#A, a backspace and B
                            // yield like '%A%' or like '%B%'.
                            String[] items = like.split("\b");
                            for (int i = 0; i < items.length; i++) {
                                sb.append(" A.FNUMBER like ");
                                sb.append("'%").append(items[i]).append("%' ");
                                if (i != items.length - 1) {
                                    /** 过滤条件之间用或连接 **/
                                    sb.append(" or ");
                                }

                            }
                        } else {
                            sb.append(" A.FNUMBER like ");
                            sb.append("'%").append(like).append("%' ");
                        }
                    } else {
                        sb.append(" A.FNUMBER like ");
                        // A value without '#' is put in as the whole pattern with no added
                        // wildcards.
                        sb.append("'").append(value).append("' ");
                    }
                }
            }
            return sb.toString();
        }
    }
    
    /**
     * 报表不显示 统计
     */
    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Disables the custom sum, then lets the base class handle the event.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }
}
