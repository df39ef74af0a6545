/*
 * Static helpers for event-center form and list plugins. They open a job record's bill in a tab
 * that is reused when it is already open, toggle the delete button for preset data, check
 * date-range filters, build message URLs and title/content JSON, host and drive an
 * external-interface config page, repair blank event numbers and clear subscription caches. Tab
 * reuse depends on shared state: getPageId stores a fresh page id in a view's page cache under the
 * key from getPageIdKey, and getCurrentPageTab later reads that same key to find the open view.
 * Every direct DB call here uses the workflow route.
 */
package kd.bos.bec.util;

import com.alibaba.fastjson.JSONObject;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.service.formplugin.EvtPluginConfigPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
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
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.beanutils.MethodUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * @Description 插件工具类
 */
@SdkInternal
public class PluginUtil {

    /**
     * Shared logger for the warnings and debug traces written by the static helpers below.
     */
    private static Log logger = LogFactory.getLog(PluginUtil.class);

    /** 组件标示 */
    public static final String BOS_BEC_FORMPLUGIN = "bos-bec-formplugin";

    /** 跳转tabkey */
    public static final String TABKEY = "_submaintab_";

    /** bardelete 删除按钮 */
    public static final String BARDELETE = "bardelete";

    /** 预置数据字段 */
    public static final String ISPREINSDATA = "ispreinsdata";

    /** 修改数据字段 */
    public static final String ISMODIFIED = "ismodified";

    /** id字段 */
    public static final String ID = "id";

    /**
     * Field name of the creation-date column whose compare types removeCobPassDate trims.
     */
    public static final String CREATEDATE = "createdate";

    /** 插件配置页面 */
    public static final String EVT_PLUGINCONFIG = "evt_pluginconfig";

    /**
     * Custom-parameter key under which openExtItfInContainer passes the config string to the
     * hosted page.
     */
    public static final String CLASS = "class";

    /**
     * Created on the first getDisCache call and reused by every later call.
     */
    private static DistributeSessionlessCache disCache = null;

    /**
     * When either email key is present in the input, spliceData reads and writes the email keys
     * instead of the plain title and content keys.
     */
    private static final String EMAILCONTENT = "emailContent";

    private static final String EMAILTITLE = "emailTitle";

    private static final String CONTENT = "content";

    private static final String TITLE = "title";
    
    private static final String TYPE = "type";

    /**
     * Used both as the evt_event column read by judgePassoperparam and as a custom-parameter key
     * in openExtItfInContainer.
     */
    private static final String PASSOPERPARAM = "passoperparam";

    /**
     * @description 获取工作流分布式缓存
     */
    public static DistributeSessionlessCache getDisCache() {
        // Lazy creation means the cache factory is only contacted when the cache is first needed.
        if (disCache == null) {
            disCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
        }
        return disCache;
    }

    /**
     * @Description 判断是否存在单据
     */
    public static void existBill(AbstractListPlugin plugin, ListSelectedRowCollection rows, Long jobrecordid) {
        // Stay null unless a row is found, and the second table is then consulted.
        String businesskey = null;
        String entitynumber = null;
        String hisbs = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_HIJOBRECORD WHERE FID = ? ";
        // The history table is read first. If several rows match, the last row read wins.
        try (DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, hisbs, new Object[]{jobrecordid})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                businesskey = row.getString("fbusinesskey");
                entitynumber = row.getString("fentitynumber");
            }
        } 
        // Falls back to the live job record table when the history table gave no row or a blank
        // key or entity.
        if (isEmpty(businesskey) || isEmpty(entitynumber)) {
            String sbs = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_JOBRECORD WHERE FID = ? ";
            try (DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, sbs, new Object[]{jobrecordid});) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    businesskey = row.getString("fbusinesskey");
                    entitynumber = row.getString("fentitynumber");
                }
            }    
        }
        // Any exception from the existence check or from opening the bill is shown to the user as
        // the same two-second "bill not found" tip.
        try {
            if (ORM.create().exists(entitynumber, businesskey)) {
                openBill(plugin, rows, jobrecordid, businesskey, entitynumber);
            } else {
                plugin.getView().showTipNotification(
                    ResManager.loadKDString("单据不存在", "PluginUtil_8", BOS_BEC_FORMPLUGIN, new Object[0]), 2000);
            }
        } catch (Exception e) {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("单据不存在", "PluginUtil_8", BOS_BEC_FORMPLUGIN, new Object[0]), 2000);
        }
    }

    /**
     * @Description 打开单据
     */
    public static void openBill(AbstractListPlugin plugin, ListSelectedRowCollection rows, Long jobrecordid,
        String businesskey, String entitynumber) {
        // If a tab for this job record is already open, it is activated and nothing new is opened.
        if (hasCurrentPageTab(jobrecordid, "showBill", plugin.getView())) {
            return;
        }
        // The cast assumes the plugin's view was shown by a list show parameter.
        String billFormId = ((ListShowParameter)plugin.getView().getFormShowParameter()).getBillFormId();
        IFormView settingsFormView = getTargetView(plugin);
        FormShowParameter parameter = new FormShowParameter();
        FormConfig formConfig = FormMetadataCache.getFormConfig(entitynumber);
        LocaleString localString = formConfig.getCaption();
        // The wf_openbills form receives the selected rows, the bill's primary key, the list's
        // bill form id, the job record id and the entity's app id through these custom params.
        parameter.getCustomParams().put("rows", rows);
        parameter.getCustomParams().put("pkId", businesskey);
        parameter.getCustomParams().put("BillFormId", billFormId);
        parameter.getCustomParams().put("taskId", jobrecordid);
        String appId = getAppIdForEntity(entitynumber);
        parameter.getCustomParams().put("ServiceAppId", appId);
        parameter.getCustomParams().put("formId", entitynumber);
        parameter.setCaption(localString.getLocaleValue());
        parameter.setCustomParam("listView", plugin.getView().getPageId());
        parameter.setFormId("wf_openbills");
        // Registers the new page id in the parent view's page cache under the "showBill" key, so
        // hasCurrentPageTab can find this tab again.
        parameter.setPageId(PluginUtil.getPageId(jobrecordid, "showBill", plugin.getView().getParentView()));
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 存在页签容器时在容器中打开单据
        if (settingsFormView != null) {
            // Shows the form inside the tab container found by getTargetView. sendFormAction then
            // passes that container's pending actions on to the current view's response.
            settingsFormView.showForm(parameter);
            plugin.getView().sendFormAction(settingsFormView);
        } else {
            // 单据在列表页打开
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // No container was found above the list, so the list view opens the bill itself.
            plugin.getView().showForm(parameter);
        }
    }

    /**
     * Walks up the parent chain from the plugin's view and returns the first ancestor that has a
     * TABKEY control. It returns null when it reaches the main console form or runs out of parents
     * first.
     */
    public static IFormView getTargetView(AbstractListPlugin plugin) {
        IFormView parentView = plugin.getView();
        // The plugin's own view is skipped; the search begins at its parent.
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
     * A locale string counts as empty when it is null, has no languages, or every language value
     * is blank after trimming.
     */
    public static boolean isEmpty(ILocaleString value) {
        if (value == null || value.keySet().isEmpty()) {
            return true;
        }
        for (String key : value.keySet()) {
            if (isNotEmpty(value.get(key))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(ILocaleString value) {
        return isEmpty(value) == false;
    }

    public static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty, so "  " returns true.
        return value == null || value.trim().length() <= 0;
    }

    public static boolean isNotEmpty(String value) {
        return isEmpty(value) == false;
    }

    /**
     * Same parent search as getTargetView, but it starts from any view instead of a list plugin.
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
     * @description 构建打开当前页签key
     */
    public static String getPageIdKey(long taskId, String type, IFormView view) {
        // Concatenates type, task id, current user id and the view's page id. For example, type
        // "showBill", task 42, user 7 and page "p1" give "showBill427p1", so the same task opened
        // by another user or under another parent gets its own key.
        String pageIdkey = type + taskId;
        if (null != RequestContext.get()) {
            pageIdkey = pageIdkey + RequestContext.get().getUserId();
        }
        if (null != view) {
            pageIdkey = pageIdkey + view.getPageId();
        }
        return pageIdkey;
    }

    /**
     * @description 生成页签唯一pageid
     */
    public static String getPageId(long taskId, String type, IFormView view) {
        // A random UUID is used for the page id. It is cached only when a view is given, and that
        // view's page cache holds the key-to-id mapping.
        String pageId = UUID.randomUUID().toString();
        if (null != view) {
            IPageCache parentPageCache = view.getService(IPageCache.class);
            parentPageCache.put(getPageIdKey(taskId, type, view), pageId);
        }
        return pageId;
    }

    public static String getAppIdForEntity(String entitynumber) {
        return FormMetadataCache.getFormConfig(entitynumber).getAppId();
    }

    /**
     * @description 判断当前页签是否已打开
     */
    public static boolean hasCurrentPageTab(long taskId, String type, IFormView view) {
        // A view with no parent has no cache to look in, so no tab can be reused.
        if (view.getParentView() == null) {
            return false;
        }
        // Looks in the parent's cache, which is the same view openBill passes to getPageId, so the
        // keys line up.
        IFormView formView = getCurrentPageTab(taskId, type, view.getParentView());
        if (formView != null) {
            // Brings the existing tab to the front, clears the list selection, and pushes the
            // tab's actions through the calling view.
            formView.activate();
            clearSelectData(view);
            view.sendFormAction(formView);
            return true;
        }
        return false;
    }

    /**
     * @description 获取当前tab页签
     */
    public static IFormView getCurrentPageTab(long taskId, String type, IFormView view) {
        // Stays null when no view is given or no page id is cached for the key.
        IFormView formView = null;
        if (null != view) {
            String pageIdkey = getPageIdKey(taskId, type, view);
            IPageCache parentPageCache = view.getService(IPageCache.class);
            String pageId = parentPageCache.get(pageIdkey);
            if (isNotEmpty(pageId)) {
                // Fetches the live view for the cached page id without its plugins. It may be null
                // if that page no longer exists.
                formView = view.getViewNoPlugin(pageId);
            }
        }
        return formView;
    }

    public static void clearSelectData(IFormView formView) {
        // Only list views have a selection to clear; other views are left alone.
        if (formView instanceof IListView) {
            IListView view = (IListView)formView;
            view.clearSelection();
        }
    }

    /**
     * @Description 判断是否是预置数据
     */
    public static boolean judgePreinsData(String entityName, Object id) {
        // Reads the preset and modified flags of the single row with the given id.
        DynamicObject dyObj = QueryServiceHelper.queryOne(entityName, ISPREINSDATA + "," + ISMODIFIED, //
            new QFilter[] {new QFilter(ID, "=", id)});
        // Returns true only when the row is both preset data and modified.
        return dyObj.getBoolean(ISPREINSDATA) && dyObj.getBoolean(ISMODIFIED);
    }

    /**
     * @description 判断事件是否传递操作参数
     */
    public static boolean judgePassoperparam(String eventNumber) {
        DynamicObject dyObj = QueryServiceHelper.queryOne("evt_event", PASSOPERPARAM, //
            new QFilter[] {new QFilter("number", "=", eventNumber)});
        // Returns false when no event with that number exists or its flag is off.
        return dyObj != null && dyObj.getBoolean(PASSOPERPARAM);
    }
    
    /**
     * @Description 判断是预置数据按钮状态
     */
    public static void judgePreinsData(ListSelectedRowCollection key, AbstractListPlugin plugin, String entityNumber) {
        List<Object> list = collectionToList(key);
        // With nothing selected, the delete button is enabled.
        if (list.isEmpty()) {
            plugin.getView().setEnable(Boolean.TRUE, new String[] {PluginUtil.BARDELETE});
        } else {
            controlButton(list, plugin, entityNumber);
        }
    }

    /**
     * @Description CollectionToList
     */
    public static List<Object> collectionToList(ListSelectedRowCollection key) {
        List<Object> list = new ArrayList<Object>();
        Iterator<ListSelectedRow> iterator = key.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow next = iterator.next();
            // Each selected row's primary key is cast to Long; a key of another type throws
            // ClassCastException.
            Long id = (Long)next.getPrimaryKeyValue();
            list.add(id);
        }
        return list;
    }

    /**
     * @Description 控制删除按钮
     */
    public static void controlButton(List<Object> ids, AbstractListPlugin plugin, String entityNumber) {
        // Reads the preset and modified flags for every selected id in one IN query.
        DynamicObjectCollection dyObj = QueryServiceHelper.query(entityNumber, ISPREINSDATA + "," + ISMODIFIED, //
            new QFilter[] {new QFilter(ID, "in", ids)});
        for (int i = 0; i < dyObj.size(); i++) {
            // Each row that is not preset and is modified re-enables delete. The first row that is
            // preset or unmodified disables delete and stops the loop. If the query returns no
            // rows, the button state is left unchanged.
            if (dyObj.get(i).getBoolean(ISPREINSDATA) || !dyObj.get(i).getBoolean(ISMODIFIED)) {
                // 将删除按钮设置为灰色不允许点击
                plugin.getView().setEnable(Boolean.FALSE, new String[] {PluginUtil.BARDELETE});
                break;
            }
            plugin.getView().setEnable(Boolean.TRUE, new String[] {PluginUtil.BARDELETE});
        }
    }


    /**
     * @description 校验日期过滤条件的时间跨度是否在允许范围内
     * @param date 被查询的字段名
     */
    public static boolean check(List<QFilter> qfilters, String date) {
        // This flag is never set to false. Parse failures and the end of the loop both return
        // true, and only an over-long range returns false.
        boolean checkResult = true;
        if (qfilters == null || qfilters.isEmpty()) {
            return true;
        }
        for (QFilter filter : qfilters) {
            // 完全匹配查询字段
            if (!date.equals(filter.getProperty())) {
                continue;
            }
            String filterStr = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            // A matching filter without nested conditions is skipped.
            if (qfilterNests == null || qfilterNests.isEmpty()) {
                continue;
            }
            String startTime = null;
            String endTime = null;
            // Takes the first and second single-quoted literals in the filter text as start and
            // end. For text such as "between 'S' and 'E'", startTime is S and endTime is E.
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            startTime = filterStr.substring(0, filterStr.indexOf('\''));
            // 跳过一个引号
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            // 跳过 “,”
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            endTime = filterStr.substring(0, filterStr.indexOf('\''));

            // Both literals must be in "yyyy-MM-dd HH:mm:ss" form; anything else leads to the
            // ParseException branch.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date startDate = simpleDateFormat.parse(startTime);
                // 创建表的范围为90天左右
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                // Adding 4 to DAY_OF_WEEK moves the date forward four days. For example, a start
                // on the 10th gives a limit on the 14th, three months later.
                cal.add(Calendar.MONTH, 3);
                cal.add(Calendar.DAY_OF_WEEK, 4);
                startDate = cal.getTime();
                Date endDate = simpleDateFormat.parse(endTime);
                int compare = endDate.compareTo(startDate);
                // An end on or before the limit passes, and the loop moves on to the next filter.
                if (compare <= 0) {
                    checkResult = true;
                    continue;
                }
                // The first filter whose end is past the limit fails the whole check.
                return false;
            } catch (ParseException px) {
                return checkResult;
            }
        }
        return checkResult;
    }

    /**
     * @description 创建日期字段只保留指定的比较类型
     */
    public static void removeCobPassDate(FilterContainerInitEvent event) {
        try {
            // Whitelist of compare-type ids kept for the creation-date column; every other compare
            // type is removed.
            List<String> ids = Arrays.asList("13", "11", "10", "61", "63", "92", "24");
            // The filter view is read through reflection from the event's private schemeFilterView
            // field.
            Field field = event.getClass().getDeclaredField("schemeFilterView");
            ReflectionUtils.makeAccessible(field);
            SchemeFilterView schemeFilterView = (SchemeFilterView)field.get(event);
            List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
            for (FilterColumn column : filterColumns) {
                if (CREATEDATE.equals(column.getFieldName())) {
                    SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn)column;
                    Field compField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
                    ReflectionUtils.makeAccessible(compField);
                    // Changes the column's own compare-type list in place, so the filter UI shows
                    // only the whitelisted types.
                    List<CompareType> compareTypes = (List)compField.get(schemeFilterColumn);
                    compareTypes.removeIf(temp -> !ids.contains(temp.getId()));
                }
            }
        } catch (Exception e) {
            // Any reflection or cast failure is logged and the filter columns are left as they are
            // at that point.
            logger.warn("EventLogListPlugin_removeCobPassDate:移除日期异常");
        }
    }

    /**
     * @Description 获取移动实体
     */
    public static final String getMobEntityNumber(String entityNumber) {
        // Loads the design metadata for the entity's metadata id, without the third-argument
        // option, and parses its data XML.
        DesignFormMeta designMeta = (DesignFormMeta)BusinessDataReader.read(
            MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
            OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        String content = designMeta.getDataXml();
        SAXReader reader = new SAXReader();
        Reader strReader = new StringReader(content);
        try {
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(strReader);
            // The mobile form key sits under the bill's MobMeta node in the design XML.
            Node selectSingleNode = doc.selectSingleNode("/FormMetadata/Items/BillFormAp/MobMeta/FormMetadata/Key");
            if (selectSingleNode != null) {
                return selectSingleNode.getStringValue();
            }
        } catch (Exception e) {
            logger.warn("get mobil's entityNumber is error, errorinfo is :" + e.getMessage());
        }
        // When the node is missing or parsing fails, the default mobile number is used. For
        // example, "abc" gives "abc_mob".
        return entityNumber + "_mob";
    }

    /**
     * Splits the URL map into formId, mob_formId and the remaining params, adds src=wf, and asks
     * the message center to build the URL. It returns the "data" entry, or null when none is
     * returned.
     */
    public static String buildUrlInfo(Map<String, Object> url, String pk) {
        String formId = "";
        String mobFormId = "";
        Long pkId = null;
        if (!StringUtils.isBlank(pk)) {
            // A non-numeric pk makes Long.valueOf throw NumberFormatException. A blank pk leaves
            // pkId null.
            pkId = Long.valueOf(pk);
        }
        Map<String, Object> param = new HashMap();
        Iterator<Map.Entry<String, Object>> it = url.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if ("formId".equals(entry.getKey())) {
                // formId and mob_formId are taken out of the map, so they are not copied into the
                // query params.
                formId = (String)entry.getValue();
                continue;
            }
            if ("mob_formId".equals(entry.getKey())) {
                mobFormId = (String)entry.getValue();
                continue;
            }
            param.put(entry.getKey(), entry.getValue());
        }
        // Added after the loop, so it replaces any "src" entry already in the map.
        param.put("src", "wf");
        logger.debug(String.format(
            "MessageCenterServiceHelper传递的formId参数为：%1$s,pk参数为:%2$s,param参数为:%3$s", url.toString(),
            pkId, param.toString()));
        Map<String, Object> builMessageUrl =
            MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, pkId, param);
        if (builMessageUrl.get("data") == null) {
            return null;
        }
        return (String)builMessageUrl.get("data");
    }

    /**
     * @description 在容器中打开外部接口
     */
    public static String openExtItfInContainer(IFormView view, IFormPlugin plugin, String targetKey, String config, String type, Boolean passoperparam) {
        // 查询参数 显示配置
        FormShowParameter parameter = getFormShowParameter(plugin, EVT_PLUGINCONFIG, "externalInterface");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        // 设置自定义参数
        parameter.setCustomParam(CLASS, config);
        parameter.setCustomParam(TYPE, type);
        parameter.setCustomParam(PASSOPERPARAM, passoperparam);
        view.showForm(parameter);
        // The returned page id is what invokeConfirmMethod and invokePluginMethod later need to
        // reach this hosted page.
        return parameter.getPageId();
    }

    private static FormShowParameter getFormShowParameter(IFormPlugin plugin, String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        // 关闭回调
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        // 表单ID
        parameter.setFormId(formId);
        // 设置默认是模态方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
    
    /**
     * @description 调用子页面插件的确认方法
     */
    public static String invokeConfirmMethod(IFormView view, String subPageId) {
        // Only a JSONObject result is returned, as its JSON text. Any other result, including
        // null, gives null.
        Object ret = invokePluginMethod(view, subPageId, "confirm");
        if (ret instanceof JSONObject) {
            return ret.toString();
        }
        return null;
    }
    
    /**
     * @description 触发插件方法
     */
    public static Object invokePluginMethod(IFormView view, String subPageId, String methodName) {
        // Finds the sub-page by id and scans its plugin list for the first EvtPluginConfigPlugin.
        IFormView subView = view.getView(subPageId);
        FormViewPluginProxy pluginProxy = subView.getService(FormViewPluginProxy.class);
        EvtPluginConfigPlugin extItfPlugin = null;
        List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        Object result = null;
        for (IFormPlugin plugin : plugins) {
            if (!(plugin instanceof EvtPluginConfigPlugin)) {
                continue;
            }
            extItfPlugin = (EvtPluginConfigPlugin)plugin;
            try {
                // Calls the named method reflectively with no arguments. A failure is logged and
                // the result stays null.
                result = MethodUtils.invokeMethod(extItfPlugin, methodName, null);
            } catch (Exception e) {
                logger.warn(String.format("invoke BecExternalInterfacePlugin's %s method error! %s", methodName,
                    e.getMessage()));
            }
            // Only the first matching plugin is invoked.
            break;
        }
        // Pushes any actions queued by the sub-page's plugin through the parent view, even when no
        // plugin matched.
        view.sendFormAction(subView);
        return result;
    }

    public static boolean isJSONObject(Object object) {
        // Blank input is not JSON. Otherwise the value's string form must parse as a JSON object.
        if (StringUtils.isNotBlank(object)) {
            try {
                JSONObject.parseObject(object.toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static String handleData(JSONObject obj) {
        // The key to keep is the current language's string form.
        String lang = Lang.get().toString();
        ILocaleString value = new LocaleString();
        if (null != obj) {
            if (obj.size() > 0) {
                // Copies only the entry whose key is the current language. Its value must be a
                // String, and entries for other languages are dropped.
                for (Map.Entry<String, Object> entry : obj.entrySet()) {
                    if (entry.getKey().equals(lang)) {
                        value.setItem(entry.getKey(), (String)entry.getValue());
                        break;
                    }
                }
            }
        }
        // With a null or empty object, or no entry for the current language, an empty LocaleString
        // is converted.
        return String.valueOf(value);
    }

    public static String spliceData(JSONObject obj) {
        String content = "";
        String title = "";
        Object contentObj = null;
        Object titleObj = null;
        boolean isEmail = false;
        // Email mode is chosen if either email key exists. For example, {emailTitle: T, content:
        // C} reads emailTitle and emailContent, so C is ignored and only emailTitle is written.
        if (obj.containsKey(EMAILTITLE) || obj.containsKey(EMAILCONTENT)) {
            isEmail = true;
            contentObj = obj.get(EMAILCONTENT);
            titleObj = obj.get(EMAILTITLE);
        } else {
            isEmail = false;
            contentObj = obj.get(CONTENT);
            titleObj = obj.get(TITLE);
        }
        // JSON values are reduced to the current language. Other present values are converted
        // with String.valueOf; a missing value stays empty.
        if (contentObj instanceof JSONObject) {
            content = handleData((JSONObject)contentObj);
        } else if (contentObj != null) {
            content = String.valueOf(contentObj);
        }
        if (titleObj instanceof JSONObject) {
            title = handleData((JSONObject)titleObj);
        } else if (titleObj != null) {
            title = String.valueOf(titleObj);
        }
        JSONObject object = new JSONObject();
        // Blank title or content values are left out of the result JSON instead of written as
        // empty strings.
        if (StringUtils.isNotBlank(title)) {
            object.put((isEmail) ? EMAILTITLE : TITLE, title);
        }
        if (StringUtils.isNotBlank(content)) {
            object.put((isEmail) ? EMAILCONTENT : CONTENT, content);
        }
        return String.valueOf(object);
    }

    /**
     * 执行修复事件编码为空的数据
     */
    public static void eventNumberViewRepair() {
        // Counts events whose display number is empty or a single space; the update copies the
        // internal number into those rows.
        String countSql = "select  count(fnumberview) as count from t_evt_event where fnumberview  = ' ' or fnumberview = ''";
        String updateSql = "UPDATE t_evt_event SET FNUMBERVIEW = FNUMBER WHERE FNUMBERVIEW = ' ' or FNUMBERVIEW = ''";
        executeSql(countSql, updateSql);
    }

    /**
     * @description 存在待修复数据时执行更新语句
     */
    private static void executeSql(String countSql, String updateSql) {
        // Stays 0 when the count query returns no rows. If several rows came back, the last one
        // would win.
        Long count = 0L;
        try (DataSet ds = DB.queryDataSet("eventNumberViewRepair", DBRoute.workflow, countSql);) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count");
            }
        }
        // The update runs only when the count is positive, so a clean table costs just the count
        // query.
        if (count > 0) {
            boolean success = DB.execute(DBRoute.workflow, updateSql);
            if (success) {
                logger.debug("对事件编码为空的数据进行了修复");
            } else {
                logger.debug("事件编码为空的数据修复失败");
            }
        } else {
            logger.debug("不存在事件编码为空的数据");
        }

    }

    /**
     * @description 判断消息渠道是否是邮箱渠道
     */
    public static boolean isEmailChannel(String channelName) {
        return MessageChannelUtils.isEmailChannel(channelName);
    }


    /**
     * @description 清除订阅服务的缓存
     */
    public static boolean deleteCache(List<Object> serviceId) {
        try {
            // A null or empty id list needs no cache removal and counts as success.
            if (serviceId == null || serviceId.size() < 1) {
                return true;
            }
            String sql = "select feventnumber eventNumber from t_evt_subscription where fservice in ( ? ) group by feventnumber;";
            // Replaces the single placeholder with one placeholder per id. With three ids, the IN
            // list becomes " ?, ?, ?" and the ids are bound in order.
            String querySql = sql.replaceAll("\\?", getQuestionMarkList(serviceId.size()));
            // Collects the distinct event numbers subscribed by the given services; these are the
            // cache keys to remove.
            List<String> eventnumbers = DB.query(DBRoute.workflow, querySql, serviceId.toArray(),
                    new ResultSetHandler<List<String>>() {
                        @Override
                        public List<String> handle(ResultSet rs) throws Exception {
                            List<String> keys = new ArrayList(32);
                            while (rs.next()) {
                                keys.add(rs.getString("eventNumber"));
                            }
                            return keys;
                        }
                    });
            logger.debug(String.format("getSubscriptionForServiceEntity：%s",
                    WfUtils.listToString(eventnumbers, ",")));
            // 清除对应的缓存
            EvtCacheHelper.removeCacheSubscriptionMap(eventnumbers);

            return true;
        } catch (Throwable exp) {
            logger.warn(WfUtils.getExceptionStacktrace(exp));
            return false;
        }
    }

    /**
     * Builds a comma-separated list of size placeholders, each with a leading space. A size of 0
     * or less gives the empty string.
     */
    public static String getQuestionMarkList(int size) {
        StringBuilder questionMark = new StringBuilder();
        for (int i = 0; i < size; i++) {
            questionMark.append(" ?");
            if (i != size - 1) {
                questionMark.append(',');
            }
        }
        return questionMark.toString();
    }



    /**
     * @Description 脱敏IP
     */
    public static String desensitizeIP(String ip) {
        String ret = "";
        try {
            if (WfUtils.isNotEmpty(ip)) {
                int first = ip.indexOf(".");
                int last = ip.lastIndexOf(".");
                // Input with no dot makes substring throw. The exception is swallowed and the
                // empty string is returned.
                ret = ip.substring(0, first) + ".*.*." + ip.substring(last + 1, ip.length());
            }
        } catch (Exception e) {
            //ignore
        }
        // Input rejected by WfUtils.isNotEmpty also yields the empty string.
        return ret;
    }
}
