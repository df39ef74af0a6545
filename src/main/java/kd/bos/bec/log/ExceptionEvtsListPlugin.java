/*
 * Extends the list of dead-letter event jobs and acts on its rows. When the list opens, it narrows
 * rows with filters passed in by the caller, hides the message column in some languages, cuts the
 * compare types of the date filter, and rejects date ranges that PluginUtil.check refuses. For one
 * selected job it reads the business key and entity number from the dead-letter table and opens
 * that bill in a main-console tab. A tab already open for the same job is reused: getPageId stores
 * the new page id in the parent view's page cache under a key from getPageIdKey, and
 * hasCurrentPageTab later reads it back through getCurrentPageTab. Activation either revokes the
 * selected jobs through the workflow management service and writes an operation log, or opens a
 * modal by-subscription dialog whose close callback refreshes the list.
 */
package kd.bos.bec.log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ExceptionEvtsListPlugin extends AbstractListPlugin {

    /**
     * Used only for info and warn messages when filter trimming or bill opening fails.
     */
    private static Log logger = LogFactory.getLog(ExceptionEvtsListPlugin.class);
    /**
     * Operate key that activates the selected jobs directly, after the permission check in
     * afterDoOperation.
     */
    public static final String BAR_ACTIVATE ="baractivate";
    /**
     * Control key of the tab container that getTargetView and getTabControlView look for in
     * ancestor views, and the target key that new tabs open into.
     */
    public static final String TABKEY = "_submaintab_";
    public static final String BTNBILL = "btnbill";
    public static final String CREATEDATE = "createdate";
    //按订阅激活
    public static final String BAR_ACTIVATES ="activates";
    /**
     * Action id of the close callback for the by-subscription dialog, matched in closedCallBack.
     */
    public static final String ACTIVECALLBACK ="activeCallBack";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // The source of the event is the list's show parameter, so changes made here take effect
        // before the list loads.
        ListShowParameter showParameter = (ListShowParameter)e.getSource();
        showParameter.setCaption(ResManager.loadKDString("异常信息",
                "ExceptionEvtsListPlugin_0",
                "bos-bec-formplugin",
                new Object[0]));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The caller may pass a map of field key to value under "data". Without it, or when it is
        // empty, no list filter parameter is set at all.
        Map<String, String> map = (Map<String, String> ) showParameter.getCustomParam("data");
        if(map != null && !map.isEmpty())
        {
            List<QFilter> qFilters = new ArrayList<>(map.size());
            for(Map.Entry<String, String> entry:map.entrySet())
            {
                // Only keys that are properties of evt_deadletterjob become filters, each as an
                // equality test. A map with one such key and one unknown key gives a single
                // QFilter.
                if(EntityMetadataCache.getDataEntityType("evt_deadletterjob").getProperty(entry.getKey()) != null )
                {
                    qFilters.add(new QFilter(entry.getKey(),"=",entry.getValue() ));
                }
            }
            listFilterParameter.setQFilters(qFilters);
            showParameter.setListFilterParameter(listFilterParameter);
        }

    }

    /**
     * 在创建列表控件的列前执行。
     * <p>
     * 0. 可以借助此事件过滤掉不需要显示的字段。
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        String lang = RequestContext.get().getLang().toString();
        // The column is removed only when the request language is not zh_CN and the workflow
        // setting for showing multi-language logs is off. In zh_CN it always stays.
        if(!"zh_CN".equalsIgnoreCase(lang) && !WfConfigurationUtil.isEnableShowMutiLangLog())
        {
            List<IListColumn> list = args.getListColumns();
            Iterator<IListColumn> it = list.iterator();
            while(it.hasNext())
            {
                // Only the first column whose list field key is exceptionmessage is dropped. The
                // loop stops there, which also keeps the iterator from being used after its
                // remove.
                String colName = it.next().getListFieldKey();
                if("exceptionmessage".equals(colName))
                {
                    it.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 获取查询条件集合
        List<QFilter> qfilters = e.getQFilters();
        // 检查日期范围
        if (!PluginUtil.check(qfilters, CREATEDATE)) {
            // Throwing here stops the list query, so the user sees the message and gets no rows
            // for the rejected createdate range.
            throw new KDBizException(
                    ResManager.loadKDString("“操作时间”查询范围不能超过三个月。",
                            "EventLogListPlugin_1",
                            "bos-bec-formplugin",
                            new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The compare types are trimmed while the filter container is built, before the user can
        // pick any of them.
        removeCobPassDate(args.getFilterContainerInitEvent());
    }

    private void removeCobPassDate(FilterContainerInitEvent event){
        try {
            // Compare type ids that stay on the createdate filter column. Every other compare type
            // on that column is removed.
            List<String> ids = Arrays.asList("13", "11", "10", "61", "63", "92", "24");
            //获取私有属性
            Field field= event.getClass().getDeclaredField("schemeFilterView");
            //反射私有属性开锁
            ReflectionUtils.makeAccessible(field);
            //获取该属性值
            SchemeFilterView schemeFilterView = (SchemeFilterView)field.get(event);
            List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
            for (FilterColumn column : filterColumns) {
                //操作时间
                if ("createdate".equals(column.getFieldName())) {
                    SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;
                    Field compField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
                    ReflectionUtils.makeAccessible(compField);
                    List<CompareType> compareTypes = (List<CompareType> ) compField.get(schemeFilterColumn);
                    // The list taken from the private field is changed in place, so the filter
                    // column shows only the kept types.
                    compareTypes.removeIf(temp -> !ids.contains(temp.getId()));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while trimming is logged at info level and otherwise ignored, so the
            // list still opens with the full set of compare types.
            logger.info("ExceptionEvtsListPlugin_removeCobPassDate:移除日期异常");
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch(key) {
            case "btnbill":
                // getSelectedRow returns null unless exactly one row is selected, so row 0 is the
                // only selected job here.
                ListSelectedRowCollection rows = getSelectedRow();
                if(rows != null)
                {
                    Long jobrecordid = (Long) rows.get(0).getPrimaryKeyValue();
                    existBill(rows,jobrecordid);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the bill behind a dead-letter job and opens it when the bill still exists.
     */
    public void existBill(ListSelectedRowCollection rows,Long jobrecordid){
        String businesskey = null;
        String entitynumber = null;

        // The query is by primary key, so at most one row is expected. If several came back, the
        // last one would win. With no row, both values stay null.
        String sql = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_DEADLETTERJOB WHERE FID = ? ";
        DataSet ds =
                DB
                .queryDataSet("EventJobPlugin", DBRoute.workflow, sql,new Object[] { jobrecordid });
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                businesskey = row.getString("fbusinesskey");
                entitynumber = row.getString("fentitynumber");
            }
        }finally {
            // The DataSet is closed in finally so the connection is released even when reading a
            // row throws.
            if(ds != null){
                ds.close();
            }
        }

        // Any exception from the existence check or from opening the bill is logged and shown as
        // "bill does not exist".
        try {
            if (ORM.create().exists(entitynumber, businesskey)) {
                openBill(rows,jobrecordid,businesskey,entitynumber);
            } else {
                getView().showTipNotification(ResManager.loadKDString("单据不存在",
                        "ExceptionEvtsListPlugin_10",
                        "bos-bec-formplugin",
                        new Object[0]),2000);
            }
        }catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            getView().showTipNotification(ResManager.loadKDString("单据不存在",
                    "ExceptionEvtsListPlugin_10",
                    "bos-bec-formplugin",
                    new Object[0]),2000);
        }
    }

    /**
     * Opens the bill in the wf_openbills form, in a main tab, or reactivates a tab opened earlier
     * for the same job.
     */
    public void openBill(ListSelectedRowCollection rows,Long jobrecordid,String businesskey,String entitynumber){

        // If a tab keyed by "showBill" and this job id is cached in the parent view, that tab is
        // activated and nothing new is opened.
        if(hasCurrentPageTab(jobrecordid,"showBill",getView())){
            return;
        }

        // The list's own bill form id is passed on with the rows, the business key and the job id,
        // so the opened form can refer back to them.
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        IFormView targetView = getTargetView(this);
        FormShowParameter parameter = new FormShowParameter();

        // The tab caption is the caption of the bill's form, in the current locale.
        FormConfig formConfig = FormMetadataCache.getFormConfig(entitynumber);
        LocaleString localString = formConfig.getCaption();

        parameter.getCustomParams().put("rows",rows);
        parameter.getCustomParams().put("pkId",businesskey);
        parameter.getCustomParams().put("BillFormId",billFormId);
        parameter.getCustomParams().put("taskId",jobrecordid);
        String appId = WfUtils.getAppIdForEntity(entitynumber);
        parameter.getCustomParams().put("ServiceAppId",appId);
        parameter.getCustomParams().put("formId",entitynumber);
        parameter.setCaption(localString.getLocaleValue());
        parameter.setCustomParam("listView", this.getView().getPageId());
        parameter.setFormId("wf_openbills");
        // The page id is generated and cached in the parent view under the same key that
        // hasCurrentPageTab looks up, which is how a second click on the same job finds this tab.
        parameter.setPageId(getPageId(jobrecordid,"showBill",this.getView().getParentView()));
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if (targetView != null) {
            targetView.showForm(parameter);
            // Showing the form on another view needs sendFormAction so that the client receives
            // the command queued on that view.
            this.getView().sendFormAction(targetView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Walks up from the plugin's view through its ancestors. It returns the first ancestor that
     * has the _submaintab_ control, and null when none has it or when pc_main_console is reached
     * first.
     */
    public static IFormView getTargetView(AbstractListPlugin plugin) {
        IFormView parentView = plugin.getView();

        while ((parentView = parentView.getParentView()) != null) {
            if ("pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
                break;
            }

            Control control = parentView.getControl(TABKEY);
            if (control != null) {
                return parentView;
            }
        }
        return null;
    }

    /**
     * Creates a new random page id each call. When a view is given, it also records the id in that
     * view's page cache so that getCurrentPageTab can find it later.
     */
    public static String getPageId(long taskId,String type,IFormView view){
        String pageId = UUID.randomUUID().toString();
        if (null != view) {
            IPageCache parentPageCache = view.getService(IPageCache.class);
            parentPageCache.put(getPageIdKey(taskId, type, view), pageId);
        }
        return pageId;
    }

    /**
     * Builds the cache key as type, then task id, then user id when a request context exists, then
     * the view's page id when a view is given. Type "showBill" and task 42 give "showBill42"
     * followed by the user id and the page id.
     */
    public static String getPageIdKey(long taskId,String type,IFormView view){
        String pageIdkey = type + taskId;
        if (null != RequestContext.get()) {
            pageIdkey = pageIdkey + RequestContext.get().getUserId();
        }
        if (null != view) {
            pageIdkey = pageIdkey + view.getPageId();
        }
        return pageIdkey;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (BAR_ACTIVATE.equals(key)){
            // Activation is checked for the current user against the evt_deadletterjob entity with
            // fixed app and permission item ids. Without it, only a tip is shown.
            if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),"0P2FWW95+QU6","evt_deadletterjob","1RG9K85FQ=HP")) {
                activateDeadJob();
            } else {
                getView()
                        .showTipNotification(
                                ResManager.loadKDString(
                                        "您没有“激活”权限。",
                                        "ExceptionEvtsListPlugin_1",
                                        "bos-bec-formplugin",
                                        new Object[0]));
            }
        }else if(BAR_ACTIVATES.equals(key)){
            // With the permission the activate-by-subscription dialog opens.
            if (!PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),"0P2FWW95+QU6","evt_deadletterjob","1RG9K85FQ=HP")) {
                getView()
                        .showTipNotification(
                                ResManager.loadKDString(
                                        "您没有“激活”权限。",
                                        "ExceptionEvtsListPlugin_1",
                                        "bos-bec-formplugin",
                                        new Object[0]));
            } else {
                activateDeadJobs();
            }
        }
    }

    /**
     * Opens the by-subscription activation dialog as a modal. The result comes back through
     * closedCallBack under ACTIVECALLBACK.
     */
    private void activateDeadJobs(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this,ACTIVECALLBACK));
        parameter.setFormId("evt_active_deadletter");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        //按订阅激活成功则刷新
        if(ACTIVECALLBACK.equals(actionId) && ("1".equals((String) evt.getReturnData()))) {
            getView().showSuccessNotification(ResManager.loadKDString(
                    "按订阅激活成功。",
                    "ExceptionEvtsListPlugin_17",
                    "bos-bec-formplugin",
                    new Object[0]), 3000);
            IListView view = (IListView) getView();
            view.refresh();
            return;
        }
    }

    /**
     * 激活选中的evt_deadletterjob
     */
    private void activateDeadJob(){
        ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
        // With no selection, only the tip in the else branch is shown and no log is written.
        if (rows != null && !rows.isEmpty()) {
            // More than 100 selected rows are refused as a whole, and none of them is activated.
            if (rows.size() > 100) {
                getView().showTipNotification(ResManager.loadKDString("最多选择100条数据。",
                        "ExceptionEvtsListPlugin_15",
                        "bos-bec-formplugin",
                        new Object[0]));
                return;
            }
            // 记录错误信息
            StringBuilder errorMSG = new StringBuilder();
            StringBuilder deadLetterJobIds = new StringBuilder();
            try {
                // A failure to get the workflow service is caught by the outer handler, so no id
                // is processed and only the engine error is reported.
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                for (ListSelectedRow row : rows) {

                    Long deadLetterJobId = (Long) row.getPrimaryKeyValue();
                    deadLetterJobIds.append(deadLetterJobId).append(',');
                    // Each job is revoked on its own, so one failure does not stop the rest. The
                    // loaded text holds a %s that String.format fills with the failing id.
                    try {
                        wfService.getManagementService().revokDeadLetterEventJob(deadLetterJobId);

                    }  catch (Exception ex) {
                        String tips = ResManager.loadKDString("ID为%s的任务激活失败。",
                                "ExceptionEvtsListPlugin_2",
                                "bos-bec-formplugin",
                                new Object[0]);
                        errorMSG.append(String.format(tips, deadLetterJobId));
                    }
                }
            } catch (Exception ex) {
                errorMSG.append(ResManager.loadKDString("引擎异常：",
                        "ExceptionEvtsListPlugin_4",
                        "bos-bec-formplugin",
                        new Object[0])).append(ex.getMessage());
            }
            // 错误信息返回给用户
            if (errorMSG.length() > 0) {
                getView().showErrorNotification(errorMSG.toString());
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("激活成功",
                                "ExceptionEvtsListPlugin_5",
                                "bos-bec-formplugin",
                                new Object[0]),

                        3000);
            }

            // Each id is followed by a comma, so the last character is cut. Ids 5 and 9 give
            // "5,9". When the engine lookup failed before any id was added, the ids are empty. The
            // log is written even when some activations failed.
            WfUtils.addOpLog(
                    "wf_deadletterjob",
					"activate",
                    new MultiLangEnumBridge(
                            "激活",
                            "ExceptionEvtsListPlugin_6",
                            "bos-bec-formplugin"),
                    new MultiLangEnumBridge(
                            "将异常Id[%s]激活",
                            "ExceptionEvtsListPlugin_7",
                            "bos-bec-formplugin"),
                    deadLetterJobIds.substring(0, Math.max(deadLetterJobIds.length() - 1, 0)));
            // The selection is cleared before the refresh, so activated rows that leave the list
            // are no longer selected.
            ListView listView = (ListView) getView();
            listView.clearSelection();
            listView.refresh();
        } else {
            getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请选择数据。",
                                    "ExceptionEvtsListPlugin_14",
                                    "bos-bec-formplugin",
                                    new Object[0]));
        }
    }

    /**
     * Returns true when the workflow repository service can be reached. Otherwise it shows the
     * exception message on the given view and returns false.
     */
    public boolean checkWorkflowInService(IFormView view) {
        boolean isactivate = true;
        try {
            ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            isactivate = true;
        }
        catch (Exception ex) {
            view.showMessage(ex.getMessage());
            return false;
        }
        return isactivate;
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled, and the job record is opened read-only in a
        // tab instead.
        args.setCancel(true);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setShowTitle(false);
        parameter.setCaption(ResManager.loadKDString("异常信息",
                "ExceptionEvtsListPlugin_9",
                "bos-bec-formplugin",
                new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.setFormId("evt_deadletterjob");
        // The record opened is the list's focused row, not the checked selection.
        parameter.setPkId(((ListView)getView()).getFocusRowPkId());
        parameter.setStatus(OperationStatus.VIEW);
        IFormView parentView = getTabControlView(getView());

        // This show type replaces the NewTabPage set above, so the record always opens as a main
        // new tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (parentView != null) {
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        } else {
            this.getView().showForm(parameter);
        }
    }

    /**
     * Walks up from the view given, not from a plugin, with the same stop and match rules as
     * getTargetView.
     */
    public static IFormView getTabControlView(IFormView view) {
        IFormView parentView = view;

        while ((parentView = parentView.getParentView()) != null) {
            if ("pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
                break;
            }

            Control control = parentView.getControl(TABKEY);
            if (control != null) {
                return parentView;
            }
        }
        return null;
    }

    /**
     * Keeps the selection only when exactly one row is selected. For none or for several rows it
     * shows the matching standard tip and returns null.
     */
    public ListSelectedRowCollection getSelectedRow() {
        ListSelectedRowCollection rows = getSelectedRows();
        StandardTips tips = StandardTips.view(this.getView());
        if (rows != null && !rows.isEmpty()) {
            if (1 < rows.size()) {
                tips.selectMultiRow(rows.size());
                rows = null;
            }
        } else {
            tips.notSelectRow();
            rows = null;
        }
        return rows;
    }

    /**
     * Reports whether a tab for this task and type is already open. When one is found, it brings
     * that tab to the front and clears the list selection.
     */
    public static boolean hasCurrentPageTab(long taskId,String type,IFormView view) {
        // 没有父页面时不查找已打开的页签
        if (view.getParentView() == null) {
            return false;
        }

        IFormView formView = getCurrentPageTab(taskId,type,view.getParentView());
        if (formView != null) {
            formView.activate();
            clearSelectData(view);
            // The activation is queued on the found view, so sendFormAction is needed for the
            // client to receive it.
            view.sendFormAction(formView);
            return true;
        }
        return false;
    }

    /**
     * Returns null when no page id is cached under the key, or when no view is given. Otherwise it
     * returns the view for the cached page, reached without plugins.
     */
    public static IFormView getCurrentPageTab(long taskId,String type,IFormView view) {
        IFormView formView = null;
        if (null != view) {
            String pageIdkey = getPageIdKey(taskId,type,view);
            IPageCache parentPageCache = view.getService(IPageCache.class);
            String pageId = parentPageCache.get(pageIdkey);
            if (WfUtils.isNotEmpty(pageId)) {
                formView = view.getViewNoPlugin(pageId);
            }
        }

        return formView;
    }

    /**
     * Only list views have a selection to clear. Any other view is left unchanged.
     */
    public static void clearSelectData(IFormView formView) {
        if (formView instanceof IListView) {
            IListView view = (IListView)formView;
            view.clearSelection();
        }

    }
}
