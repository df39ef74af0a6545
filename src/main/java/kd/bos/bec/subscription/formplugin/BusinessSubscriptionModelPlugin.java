package kd.bos.bec.subscription.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.HttpClientUtil;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 事件订阅插件
 */
public class BusinessSubscriptionModelPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    /**
     * Used only for the debug log of a test HTTP call and for warnings from swallowed exceptions.
     */
    private static Log logger = LogFactory.getLog(BusinessSubscriptionModelPlugin.class);
    /**
     * Operation key that confirmCallBack invokes to repeat the save after the user answers Yes.
     */
    private static final String SAVE = "save";
    /**
     * Callback id of the duplicate-subscription prompt; confirmCallBack acts only on this id.
     */
    private static final String EXISTSUBSCRIPTIONCONFIRM = "existSubscriptionConfirm";
    public static final String SERVICEARGS_PARAMS = "params";
    public static final String ENTITYNUMBER_PARAMS = "entityNumber";
    public static final String SERVICECONFIG = "serviceconfig";
    public static final String SERVICE = "service";
    public static final String EVENT = "event";
    public static final String CONDITION = "condition";
    public static final String REALCONDITION = "realcondition";
    public static final String ENTITY = "entity";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String EVENTNUMBER = "eventnumber";
    public static final String EVENTNAME = "eventName";
    public static final String SERVICENUMBER = "servicenumber";
    public static final String SERVICENAME = "servicename";
    /**
     * Joins two parts with a dot, for example "evtA" and "svcB" give "evtA.svcB"; used for both
     * the subscription number and its name.
     */
    public static final String FORMAT = "%s.%s";
    public static final String EVENTCONFIG = "EventConfig";
    public static final String CONFIG = "config";
    public static final String ERRORNOTIFY = "errornotify";
    public static final String EXECUTOR = "executor";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String EVENTTYPE = "type";// 事件类型
    public static final String EVENTTYPE_COSMIC = "cosmic";// 事件类型：cosmic
    public static final String NOTIFYTEXT = "notifytext";
    public static final String RECEIVER = "receiver";
    public static final String ERRORSTRATEGY = "errorstrategy";
    public static final String EVT_SUBSCRIPTION = "evt_subscription";
    public static final String BTNSAVE = "btnsave";
    public static final String CANCEL = "cancel";
    public static final String ISMODIFIED = "ismodified";
    public static final String STATUS = "status";
    public static final String ISCONCURRENT = "isconcurrent";
    public static final String COPY = "_copy";
    /**
     * Page-cache key set to "true" only while confirmCallBack re-invokes save, so the duplicate
     * check in beforeDoOperation is skipped for that one call.
     */
    public static final String CONFIRMSAVE = "confirmSave";
    private static final String ISPRESET = "ispreset";
    /**
     * Event numbers that may not be bound to the sendMsg service; beforeF7Select hides sendMsg for
     * them and beforeDoOperation rejects the pair on save.
     */
    private static final List<String> MESSAGE_EVENTS = Arrays.asList(new String[]{"wf.AfterCreateMessageEvent", "wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent"});
    /**
     * Despite its name this holds a service number: for the sendMsg service, showFlexpanelap5
     * hides the split/merge panel and clears its fields.
     */
    private static final String FILTER_EVENT = "sendMsg";
    // 透传操作事件参数
    private static final String PASSOPERPARAM = "passoperparam";
    public static final String EVT_EVENT = "evt_event";
    // 事件拆分合并
    public static final String EVENTSPLITCONF = "eventsplitconfig";
    public static final String IFSPLITEVENT = "ifsplitevent";
    public static final String EXECUTIONSTRATEGY = "executionstrategy";
    public static final String IFMERGEEVENT = "ifmergeevent";
    // 执行插件配置
    public static final String CLASS = "class";
    public static final String APPID = "appid";
    public static final String SCRIPTID = "scriptid";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String OPERATEPARAMSCONF = "operateparamsconf";
    // 发送消息配置
    public static final String CONTENT = "content";
    public static final String NOTIFYTYPE = "notifytype";
    public static final String RECEIVERVALUE = "receivervalue";
    public static final String SHOWVALUE = "participant_showvalue";
    public static final String URL = "url";
    public static final String URLVALUE = "urlvalue";
    public static final String NOTIFY = "notify";
    public static final String BATCH = "batch";
    // 邮件接收人是否独立单独
    public static final String SIGNALEMAIL = "signalemail";
    // 消息弹框缓存key
    public static final String CACHEKEY_SUBPAGEID = "subPageId";
    // 操作标识
    public static final String CACHEKEY_OPTYPE = "optype";
    // 目标实体
    public static final String TARGETENTITY = "targetentity";
    public static final String OPERATION = "operation";
    public static final String OPERATIONNAME = "operationname";
    public static final String FILTERGRIDAP = "filtergridap";
    // 事件实体
    public static final String EVENTENTITY = "evententity";
    /*实体数据关联*/
    public static final String ENTITYRANGE = "entityrange";// 实体范围
    public static final String ENTITYRANGE_ANYENTITY = "anyentity";// 实体范围，任意实体
    public static final String RELATIONTYPE = "relationtype";// 实体关系
    public static final String RELATIONTYPE_CUSTOMUP = "customUp";// 自定义（向上）
    public static final String RELATIONTYPE_CUSTOMDOWN = "customDown";// 自定义（向下）
    public static final String RELATIONDESC = "relationdesc";// 关系描述
    public static final String SRCFIELD = "srcfield";// 当前实体字段
    public static final String TARGETFIELD = "targetfield";// 目标实体字段
    public static final String VAL = "val";// 值
    // 调用微服务
    public static final String CLOUDNUMBER = "cloudnumber";
    public static final String APPNUMBER = "appnumber";
    public static final String PARAMS = "params";
    public static final String MUST = "must";
    public static final String CLOUD = "cloud";
    public static final String METHODNAME = "methodname";

    // 触发http服务
    public static final String CONTROL_REQUESTTYPE = "requesttype"; // 请求方式
    public static final String CONTROL_URL = "url"; // URL
    public static final String CONTROL_AUTHTYPE = "authtype"; // 授权控制
    public static final String CONTROL_AUTHCCONFIG = "authcconfig"; // 授权配置，存json串
    public static final String CONTROL_TOKENKEY = "tokenkey"; // 令牌标识
    public static final String CONTROL_TOKENPOSITION = "tokenposition"; // 令牌追加位置
    public static final String CONTROL_STATEPATH = "statepath"; // 状态路径
    public static final String CONTROL_SUCCESSCODE = "successcode"; // 成功code
    public static final String ENTRY_HEAD = "head";
    public static final String ENTRY_BODY = "body";
    public static final String ENTRY_URL = "urlentry";
    public static final String AUTHTYPE_NOAUTH = "noAuth";
    public static final String CONTROL_HEADVALUE = "headvalue";
    public static final String CONTROL_BODYVALUE = "bodyvalue";
    public static final String CONTROL_URLVALUE = "urlvalue";
    public static final String CONTROL_HEADTESTVALUE = "headtestvalue";
    public static final String CONTROL_BODYTESTVALUE = "bodytestvalue";
    public static final String CONTROL_URLTESTVALUE = "urltestvalue";
    public static final String CONTROL_BTNCONNECT = "connect";
    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CIPHER = "cipher";
    public static final String CERTIFICATION_CLIENT = "client_credentials";
    public static final String TOKENURL = "tokenurl";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String TOKENPATH = "tokenpath";
    public static final String TOKENKEY = "tokenkey";
    public static final String HEAD = "head";
    public static final String BODY = "body";
    public static final String AUTHTYPE_AUTH = "auth";
    /**
     * Service numbers whose settings form is placed inside flexpanelap6 and checked by
     * checkService on save; any other service edits its settings through the serviceconfig field
     * and a modal instead.
     */
    public static final String[] BECSERVICES = {"sendMsg", "executeOperation", "executePlugin", "microService", "triggerHttpService"};
    /**
     * Anchored at both ends, so matchPattern accepts only whole numbers such as "Ab_1.x" and
     * rejects "1ab", "a-b" or an empty string.
     */
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";


    /**
     * 注册页面打开监听
     *
     * @param e
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // Caption is set on the show parameter before the form opens, taken from the resource key
        // in the current language.
        showParameter.setCaption(ResManager.loadKDString("事件订阅", "BusinessSubscriptionModelPlugin_0", "bos-bec-formplugin"));
    }

    /**
     * 字段正则必须以字母开头，由字母、数字、下划线、英文句点
     *
     * @param formatRules
     * @param processNumber
     * @return
     */
    public boolean matchPattern(String formatRules, String processNumber) {
        // Compiles the pattern on each call; find() alone would accept a match anywhere, so it is
        // the anchors in PROCESS_NUMBER_REGULAR that make this a full-string test. The only caller
        // checks the number for null first.
        Pattern p = Pattern.compile(formatRules); //编译
        Matcher m = p.matcher(processNumber); //获取 matcher 对象
        if (m.find()) {
            return true;
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        // Only SERVICECONFIG, CONDITION, NOTIFYTEXT, EXECUTOR and EVENTSPLITCONF have a case in
        // click(); the other keys reach it too but only get the "select an event first" check.
        this.addClickListeners(new String[]{SERVICECONFIG, SERVICE, EVENT, CONDITION, NOTIFYTEXT, EXECUTOR, CANCEL, EVENTSPLITCONF, IFSPLITEVENT, IFMERGEEVENT, OPERATEPARAMSCONF, CONTROL_BTNCONNECT});
        // 设置基础资料过滤条件
        BasedataEdit fieldEdit = this.getView().getControl(SERVICE);
        // Lets beforeF7Select narrow the service list by the chosen event before the picker opens.
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both controls start hidden; showServiceConfig later shows the connect button only for
        // triggerHttpService and the config field only for services outside BECSERVICES.
        this.getView().setVisible(false, new String[]{CONTROL_BTNCONNECT});
        this.getView().setVisible(false, new String[]{SERVICECONFIG});
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        // 判断是打开还是复制
        if ("copy".equals(baseShowParameter.getCustomParam("type"))) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(baseShowParameter.getCustomParam("pkid"), EVT_SUBSCRIPTION);
            if (dynamicObject != null) {
                this.copyFromOldSubscription(dynamicObject);
                // Runs after the field copy so the number ends up as the source number plus
                // "_copy" (with an index if that is taken), whatever the copy step set.
                assignNumberFromOldSubscription(dynamicObject);
            }
        } else {
            // Seeds the page cache with the event number, display number and name so a later
            // service change can compose the number and name without reloading the event.
            DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
            if (event != null) {
                String eventNumber = event.getString(NUMBER);
                String eventName = event.getString(NAME);
                this.getPageCache().put(EVENTNUMBER, eventNumber);
                this.getPageCache().put("eventviewnumber", event.getString("numberview"));
                this.getPageCache().put(EVENTNAME, eventName);
            }
            DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
            if (service != null) {
                ILocaleString localeString = service.getLocaleString(NAME);
                // getLocaleString may return null, in which case the plain string value of the
                // name is used.
                String serviceName = localeString == null ? service.getString(NAME) : localeString.toString();// 非多语言版本不存在个性化地区，兼容成功
                String serviceNumber = service.getString(NUMBER);
                this.getPageCache().put(SERVICENUMBER, serviceNumber);
                this.getPageCache().put(SERVICENAME, serviceName);

                // 初始化时若服务有配置页面，需将服务配置字段置为必录
                this.setMustInput(service);
            }
            // The primary key is null for a new record, so the save-button rule applies only to
            // stored records.
            Object id = getPKID(this.getView());
            if (null != id) {
                // The save button is hidden when PluginUtil.judgePreinsData returns true for this
                // id; the id is converted through its string form, so a non-numeric id would throw
                // NumberFormatException.
                boolean visible = !PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.valueOf(Long.parseLong(String.valueOf(id))));
                this.getView().setVisible(visible, new String[]{BTNSAVE});
            }
        }
        // Read again after both branches so that in the copy case the service just set from the
        // source record is used.
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        // The split/merge panel is refreshed first and also runs with a null service, which leaves
        // the panel visible.
        showFlexpanelap5(service);
        if (service == null) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
            return;
        }
        DynamicObject config = service.getDynamicObject(CONFIG);
        // A service without a config page keeps nothing in serviceconfig, so no stale settings
        // from an earlier service are saved.
        if (config == null) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
            this.getModel().setValue(SERVICECONFIG, "");
            return;
        }
        showFlexpanelap2(service, config);
    }

    /**
     * Shows the config panel and places the service's settings form inside it; callers pass a
     * non-null config. Without an event the panel stays visible but no form is opened.
     */
    private void showFlexpanelap2(DynamicObject service, DynamicObject config) {
        // The loading indicator is hidden once the service configuration is shown, or at once
        // when there is no event to show it for.
        this.getView().showLoading(null);
        this.getView().setVisible(true, new String[]{"flexpanelap2"});
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        if (event == null) {
            this.getView().hideLoading();
            return;
        }
        showServiceConfig(event, service, config);
        this.getView().hideLoading();
    }

    /**
     * For the sendMsg service the panel is hidden and all four split/merge fields are cleared; for
     * any other service, or none, the checkboxes are rebuilt from executionstrategy.
     */
    private void showFlexpanelap5(DynamicObject service) {
        boolean visible = true;
        // Case-sensitive comparison, whereas showServiceConfig matches service numbers ignoring
        // case.
        if (service != null && FILTER_EVENT.equals(service.getString(NUMBER))) {
            visible = false;
        }
        this.getView().setVisible(visible, new String[]{"flexpanelap5"});
        if (visible == false) {
            this.getModel().setValue(EVENTSPLITCONF, "");
            this.getModel().setValue(IFSPLITEVENT, null);
            this.getModel().setValue(IFMERGEEVENT, null);
            this.getModel().setValue(EXECUTIONSTRATEGY, "");
        } else {
            setFlexpanelap5Value();
        }
    }

    /**
     * executionstrategy "1" checks split and "2" checks merge; any other value unchecks both. For
     * example "2" sets ifsplitevent to "false", ifmergeevent to "true" and hides the
     * split-settings button.
     */
    private void setFlexpanelap5Value() {
        String splitOrMerge = (String) this.getModel().getValue(EXECUTIONSTRATEGY);
        boolean ifSplitEvent = "1".equals(splitOrMerge);
        this.getView().setVisible(ifSplitEvent, new String[]{EVENTSPLITCONF});
        // The checkbox values are passed as the strings "true" and "false", never null, so the
        // wrapper always writes them.
        setValue(IFSPLITEVENT, ifSplitEvent ? "true" : "false");
        boolean ifMergeEvent = "2".equals(splitOrMerge);
        setValue(IFMERGEEVENT, ifMergeEvent ? "true" : "false");
    }

    /**
     * A null value leaves the field as it is instead of clearing it.
     */
    private void setValue(String key, Object value) {
        if (value != null) {
            this.getModel().setValue(key, value);
        }
    }

    /**
     * 若配置执行服务且该服务有配置页面则SERVICECONFIG字段为必录，否则为非必录
     *
     * @param service 服务
     */
    private void setMustInput(DynamicObject service) {
        // The settings field is required only when the service has a config page, and is set back
        // to optional otherwise, so moving away from such a service drops the requirement.
        if (service != null && service.get(CONFIG) != null) {
            FieldEdit operationField = ((FieldEdit) this.getControl(SERVICECONFIG));
            operationField.setMustInput(Boolean.TRUE);
        } else {
            FieldEdit operationField = ((FieldEdit) this.getControl(SERVICECONFIG));
            operationField.setMustInput(Boolean.FALSE);
        }
    }

    /**
     * 服务配置
     *
     * @param event
     * @param service
     * @param config
     */
    private void showServiceConfig(DynamicObject event, DynamicObject service, DynamicObject config) {
        // Matches the service number against BECSERVICES ignoring case; only triggerHttpService
        // also shows the connect button used for a test call.
        boolean isBecService = false;
        boolean ifShowControlButton = false;
        for (String servicenumber : BECSERVICES) {
            if (!servicenumber.equalsIgnoreCase(service.getString(NUMBER))) {
                continue;
            } else {
                if ("triggerHttpService".equalsIgnoreCase(servicenumber)) {
                    ifShowControlButton = true;
                }
                isBecService = true;
                break;
            }
        }
        this.getView().setVisible(ifShowControlButton, new String[]{CONTROL_BTNCONNECT});
        // Services outside BECSERVICES edit their settings through the serviceconfig field, which
        // opens clickServiceConfig's modal, so the container panel is hidden.
        if (false == isBecService) {
            this.getView().setVisible(true, new String[]{SERVICECONFIG});
            this.getView().setVisible(false, new String[]{"flexpanelap6"});
            return;
        }
        this.getView().setVisible(false, new String[]{SERVICECONFIG});
        this.getView().setVisible(true, new String[]{"flexpanelap6"});
        FormShowParameter parameter = new FormShowParameter();
        // The config page's form id is used, except that evt_executeplugin is swapped for
        // evt_in_executeplugin when it is placed in the container.
        parameter.setFormId("evt_executeplugin".equals(config.getString(NUMBER)) ? "evt_in_executeplugin" : config.getString(NUMBER));
        String eventType = event.getString(EVENTTYPE);
        // For cosmic events the entity id and number go to the child form; if the entity is gone,
        // a tip is shown and no form is opened.
        if (EVENTTYPE_COSMIC.equals(eventType)) {
            if (event.getDynamicObject(ENTITY) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("实体已不存在，请删除订阅。", "BusinessSubscriptionModelPlugin_14", "bos-bec-formplugin"), 3000);
                return;
            }
            // 传递自定义参数
            parameter.setCustomParam(ENTITY, event.getDynamicObject(ENTITY).get("id"));
            parameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getDynamicObject(ENTITY).get(NUMBER));
        }
        parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));

        // 事件需要透传操作参数时传递标识
        if (PluginUtil.judgePassoperparam(event.getString(NUMBER))) {
            // Set only when PluginUtil.judgePassoperparam accepts the event number; otherwise the
            // parameter is absent.
            parameter.setCustomParam(PASSOPERPARAM, true);
        }

        parameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
        // The stored settings go to the child form, so editing an existing subscription shows what
        // was saved.
        parameter.setCustomParam(CONFIG, this.getModel().getValue(SERVICECONFIG));
        Object id = getPKID(getView());
        if (null != id) {
            boolean preinsData = PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.valueOf(Long.parseLong(String.valueOf(id))));
            // ispreset is passed as "false" only when PluginUtil.judgePreinsData returns true for
            // this id; the same rule is repeated in each dialog opener.
            if (preinsData) {
                parameter.setCustomParam(ISPRESET, "false");
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setCloseCallBack(new CloseCallBack("evt_automsg", "externalInterface"));
        // With the InContainer show type and the target key below, the child form renders inside
        // flexpanelap6 instead of as a separate window.
        parameter.setCustomParam("InContainer", "true");
        parameter.getOpenStyle().setTargetKey("flexpanelap6");
        // Cached before showForm so tryTrigger and getChildView can reach the child view later;
        // each call overwrites it, so only the latest embedded form is reachable.
        this.getPageCache().put("inContainerPageId", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    /**
     * Opens the settings page of a service outside BECSERVICES as a modal; unlike
     * showServiceConfig it uses the config page number as it is, and the result comes back through
     * configCloseCallBack into serviceconfig.
     */
    private void clickServiceConfig(DynamicObject event) {
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        if (service == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return;
        }
        // A service without a config page gets the tip in the else branch instead of a dialog.
        DynamicObject config = service.getDynamicObject(CONFIG);
        // 判断是否一个服务配置
        if (config != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(config.getString(NUMBER));
            String eventType = event.getString(EVENTTYPE);
            if (EVENTTYPE_COSMIC.equals(eventType)) {
                if (event.getDynamicObject(ENTITY) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("实体已不存在，请删除订阅。", "BusinessSubscriptionModelPlugin_14", "bos-bec-formplugin"), 3000);
                    return;
                }
                // 传递自定义参数
                parameter.setCustomParam(ENTITY, event.getDynamicObject(ENTITY).get("id"));
                parameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getDynamicObject(ENTITY).get(NUMBER));
            }
            parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
            // 事件需要透传操作参数时传递标识
            if (PluginUtil.judgePassoperparam(event.getString(NUMBER))) {
                parameter.setCustomParam(PASSOPERPARAM, true);
            }
            parameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
            parameter.setCustomParam(CONFIG, this.getModel().getValue(SERVICECONFIG));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            Object id = getPKID(getView());
            if (null != id) {
                boolean preinsData = PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.valueOf(Long.parseLong(String.valueOf(id))));
                if (preinsData) {
                    parameter.setCustomParam(ISPRESET, "false");
                }
            }
            // Action id handled in closedCallBack, where a non-null JSONObject result replaces
            // serviceconfig.
            parameter.setCloseCallBack(new CloseCallBack(this, "configCloseCallBack"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未设置“服务配置页面”，请在“服务目录”中设置相关属性。", "BusinessSubscriptionModelPlugin_11", "bos-bec-formplugin"), 3000);
        }
    }

    /**
     * 条件编辑
     *
     * @param view
     * @param type
     * @param actionId
     * @return
     */
    private String openConditionalRule(IFormView view, String type, String actionId) {
        // realcondition holds the full JSON of the last rule the editor returned; it is parsed and
        // passed as "value" so the editor reopens with it, and an empty field sends null.
        String position = (String) this.getModel().getValue(REALCONDITION);
        JSONObject conditionRule = null;
        if (StringUtils.isNotEmpty(position)) {
            conditionRule = SerializationUtils.fromJsonString(position, JSONObject.class);
        }
        // Builds the fixed context map handed to the rule editor under the custom param "context";
        // its content does not depend on the subscription.
        Map<String, Object> context = new HashMap();
        context.put("type", "exeConditionRule");
        context.put("model", new JSONObject());
        context.put("property", "EventConfig");
        Map<String, Object> nodeProperties = new HashMap();
        nodeProperties.put("itemId", "EventConfig");
        context.put("nodeProperties", nodeProperties);
        Map<String, Object> params = new HashMap();
        params.put("context", context);
        params.put("value", conditionRule != null ? conditionRule.toJSONString() : null);
        String typeName = ResManager.loadKDString("执行条件", "BusinessSubscriptionModelPlugin_5", "bos-bec-formplugin");
        FormShowParameter parameter = new FormShowParameter();
        // The action id passed in is CONDITION, matched by the "condition" case of closedCallBack,
        // which writes the expression and realcondition.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setFormId("wf_conditionrule_update");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCaption(typeName);
        parameter.setCustomParams(params);
        //传入自定义参数
        parameter.setCustomParam("openType", "subscription");
        // The event is non-null here because click returns early without one.
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        parameter.setCustomParam("entityId", event.getString("id"));
        DynamicObject entity = event.getDynamicObject(ENTITY);
        if (entity != null) {
            parameter.setCustomParam(ENTITYNUMBER_PARAMS, entity.getString(NUMBER));
        }
        parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        //需要一个权限点，直接跳过
        parameter.setHasRight(true);
        view.showForm(parameter);
        // The page id is returned, though click ignores it.
        return parameter.getPageId();
    }


    /**
     * Opens the failure-notice dialog; the current settings go as params and errornotify as
     * config, and notifyCloseCallBack stores the returned config in errornotify and its receiver
     * text in notifytext.
     */
    private void clickNotifyText(DynamicObject event) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_automsg");
        parameter.setCaption(ResManager.loadKDString("失败通知", "BusinessSubscriptionModelPlugin_3", "bos-bec-formplugin"));

        parameter.setCustomParam(PARAMS, this.getModel().getValue(SERVICECONFIG));
        DynamicObject entity = event.getDynamicObject(ENTITY);
        // The entity is optional here; without one, only the event number and type identify the
        // event to the dialog.
        if (entity != null) {
            parameter.setCustomParam(ENTITY, entity.get("id"));
            parameter.setCustomParam(ENTITYNUMBER_PARAMS, entity.get(NUMBER));
        }
        parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        parameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
        parameter.setCustomParam(CONFIG, this.getModel().getValue(ERRORNOTIFY));
        parameter.setCustomParam(NOTIFY, true);
        Object id = getPKID(getView());
        if (null != id) {
            boolean preinsData = PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.valueOf(Long.parseLong(String.valueOf(id))));
            if (preinsData) {
                parameter.setCustomParam(ISPRESET, "false");
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "notifyCloseCallBack"));
        // The dialog gets a fixed inline size of 610 by 260 pixels.
        StyleCss formConfig = new StyleCss();
        formConfig.setWidth("610px");
        formConfig.setHeight("260px");
        parameter.getOpenStyle().setInlineStyleCss(formConfig);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the executor dialog with the saved executorvalue as receiver; participantCloseCallBack
     * then writes the returned receiver and receivervalue into executor and executorvalue.
     */
    private void clickExecutor(DynamicObject event) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_participantplugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "participantCloseCallBack"));
        parameter.setCaption(ResManager.loadKDString("设置服务执行人", "BusinessSubscriptionModelPlugin_4", "bos-bec-formplugin"));

        parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        // Reads the entity number through the dotted path "entity.number" instead of loading the
        // entity object.
        parameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getString("entity.number"));
        parameter.setCustomParam(EVENTTYPE, event.getString(EVENTTYPE));

        parameter.setCustomParam(RECEIVER, this.getModel().getValue(EXECUTORVALUE));
        Object id = getPKID(this.getView());
        if (null != id) {
            boolean preinsData = PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.valueOf(Long.parseLong(String.valueOf(id))));
            if (preinsData) {
                parameter.setCustomParam(ISPRESET, "false");
            }
        }
        this.getView().showForm(parameter);
    }

    /**
     * Opens the split-settings dialog with the current split JSON; it needs a service first, and
     * splitCloseCallBack stores any non-null result as it comes back.
     */
    private void clickEventsplitconfig(DynamicObject event) {
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        if (service == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_splitconfig");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
        parameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        parameter.setCustomParam(EVENTSPLITCONF, this.getModel().getValue(EVENTSPLITCONF));
        parameter.setCloseCallBack(new CloseCallBack(this, "splitCloseCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 处理页面按钮点击事件
     *
     * @param evt the click event object
     */
    @Override
    public void click(EventObject evt) {
        // Every registered click, including keys without a case below, first requires an event and
        // shows a tip without one.
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        if (event == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要订阅的事件。", "BusinessSubscriptionModelPlugin_1", "bos-bec-formplugin"), 3000);
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if (WfUtils.isEmpty(key)) {
            return;
        }
        // The CONDITION case discards the page id returned by openConditionalRule.
        switch (key) {
            case SERVICECONFIG:
                this.clickServiceConfig(event);
                break;
            case CONDITION:
                openConditionalRule(this.getView(), "EventConfig", CONDITION);
                break;
            case NOTIFYTEXT:
                this.clickNotifyText(event);
                break;
            case EXECUTOR:
                this.clickExecutor(event);
                break;
            case EVENTSPLITCONF:
                this.clickEventsplitconfig(event);
                break;
            default:
        }
    }

    /**
     * Fetches an access token for a test call: with auth type "auth" the body gets grant_type,
     * client_id and, unless the certification is "cipher", client_secret; extension params are
     * then added, the JSON is posted to tokenurl and tokenpath is walked in the response.
     */
    private String getToken(Map<String, Object> authConfig, IFormView childView) throws IOException {
        String certification = (String) authConfig.get(CERTIFICATION);
        String tokenUrl = (String) authConfig.get(TOKENURL);
        JSONObject params = new JSONObject();
        String authType = (String) childView.getModel().getValue(CONTROL_AUTHTYPE);
        // 授权配置
        if (AUTHTYPE_AUTH.equals(authType)) {
            params.put("grant_type", certification);
            params.put("client_id", authConfig.get(CLIENTID));
            // The "cipher" certification sends no client_secret; every other certification value
            // sends it.
            if (!CERTIFICATION_CIPHER.equals(certification)) {
                params.put("client_secret", authConfig.get(CLIENTSECRET));
            }
        }
        // 授权扩展参数
        List<Map<String, Object>> extParams = (List<Map<String, Object>>) authConfig.get("extparams");
        // The dialogs leave "extparams" out when there are none, so a missing list sends no extra
        // parameters.
        for (Map<String, Object> e : extParams == null ? List.<Map<String, Object>>of() : extParams) {
            String key = (String) e.get("key");
            Object value = e.get("value");
            Object testValue = e.get("testvalue");
            // Only rows with a non-empty key, a value and a test value are sent, and the decoded
            // test value is what goes out; a row with the same key as an earlier one overwrites
            // it.
            if (isEmpty(key) || value == null || testValue == null) {
                continue;
            }
            params.put(key, Encrypters.decode((String) testValue));
        }
        // 获取 token
        Map<String, String> tokenHeader = new HashMap<>();
        tokenHeader.put("Content-Type", "application/json");
        String bodyJson = SerializationUtils.toJsonString(params);
        // The token request always posts JSON with Content-Type application/json, whatever the
        // auth settings say.
        String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
        // 读取token
        String tokenPath = (String) authConfig.get(TOKENPATH);
        // An empty response returns null, which tryTrigger reports as a failed token fetch.
        if (isEmpty(tokenJson)) {
            return null;
        }
        // 取token
        String[] path = tokenPath.split("\\.");
        JSONObject rsJson = JSON.parseObject(tokenJson);
        Object tmp = rsJson;
        String token = "";
        for (int i = 0; i < path.length; i++) {
            tmp = ((JSONObject) tmp).get(path[i]);
            if (tmp == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("按照令牌路径获取不到令牌，请检查授权配置，返回结果：“%s”。", "EvtHttpPlugin_12", "bos-bec-formplugin"), tokenJson));
            }
        }
        token = (String) tmp;
        return token;
    }

    /**
     * Turns a grid of the child form into a key-to-test-value map. Rows need a non-empty key and
     * non-null value and test value; with duplicate keys the later row wins.
     */
    private Map<String, Object> getMapData(IFormView childView, String entryName, String keyName, String valueName, String testValueName) {
        AbstractGrid grid = childView.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject row : col) {
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            // 给空串push进去有问题
            if (keyResult != null && !"".equals(keyResult) && valueResult != null && testValue != null) {
                // 测试就取测试的值
                result.put(keyResult, testValue);
            }
        }
        return result;
    }

    /**
     * Appends the map as a query string: "u" with {a=1, b=2} gives "u?a=1&b=2" in HashMap order.
     * Keys and values are appended as they are, without URL encoding.
     */
    private String buildURL(String url, Map<String, Object> extURL) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!extURL.isEmpty()) {
            urlBuilder.append('?');
            for (Map.Entry<String, Object> entry : extURL.entrySet()) {
                urlBuilder.append(entry.getKey())
                        .append('=')
                        .append(entry.getValue())
                        .append('&');
            }
        }
        String newURL = urlBuilder.toString();
        // Removes the trailing "&" left by the loop; with an empty map a "&" already at the end of
        // the URL would be removed as well.
        newURL = newURL.endsWith("&") ? newURL.substring(0, newURL.length() - 1) : newURL;
        return newURL;
    }

    /**
     * 测试http请求
     */
    private void tryTrigger() {
        // Run when a Donothing operation reaches beforeDoOperation; it needs the embedded settings
        // form, found through the page id cached by showServiceConfig.
        String pageId = this.getPageCache().get("inContainerPageId");
        if (pageId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return;
        }
        IFormView childView = this.getView().getView(pageId);
        if (childView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // 令牌不写入日志
        String tokenForLog = null;
        try {
            sb.append(ResManager.loadKDString("开始执行调用http服务：", "BusinessSubscriptionModelPlugin_17", "bos-bec-formplugin"));
            // 获取数据
            IDataModel model = childView.getModel();
            // 请求方式
            String requestType = (String) model.getValue(CONTROL_REQUESTTYPE);
            String url = (String) model.getValue(CONTROL_URL); // 不带参数的纯url
            // 授权控制
            String authType = (String) model.getValue(CONTROL_AUTHTYPE);
            // 获取 header
            Map<String, Object> tmp = getMapData(childView, ENTRY_HEAD, "headkey", CONTROL_HEADVALUE, CONTROL_HEADTESTVALUE);
            // 传过去是个字符串
            Map<String, String> header = new HashMap<>(tmp.size());
            // http默认请求头
            header.put("Content-Type", "application/json");
            for (Map.Entry<String, Object> entry : tmp.entrySet()) {
                header.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            // 获取 body
            Map<String, Object> body = new HashMap<>();
            body.putAll(getMapData(childView, ENTRY_BODY, "bodykey", CONTROL_BODYVALUE, CONTROL_BODYTESTVALUE));
            // 获取 url 参数
            Map<String, Object> urlParams = new HashMap<>();
            urlParams.putAll(getMapData(childView, ENTRY_URL, "urlkey", CONTROL_URLVALUE, CONTROL_URLTESTVALUE));
            // 将 urlparams 加到 url 后面
            url = buildURL(url, urlParams);// 带参数的url准备好了
            // 如果不是 noAuth，要进行 token 获取
            if (!AUTHTYPE_NOAUTH.equals(authType)) {
                String authConfigJson = (String) model.getValue(CONTROL_AUTHCCONFIG);
                // 令牌
                String tokenKey = (String) model.getValue(CONTROL_TOKENKEY);
                // 令牌位置
                String tokenPosition = (String) model.getValue(CONTROL_TOKENPOSITION);
                // 解析授权配置
                Map<String, Object> authConfig = (Map<String, Object>) SerializationUtils.fromJsonString(authConfigJson, Map.class);
                String token = getToken(authConfig, childView);
                tokenForLog = token;
                // 如果获取后的 token 为空，提示错误
                if (isEmpty(token)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("令牌获取失败，返回结果为空，请检查授权配置。", "EvtHttpPlugin_1", "bos-bec-formplugin"));
                    return;
                }
                // A null tokenposition makes this switch throw, which the catch block reports as a
                // failed test; an unknown value shows its own error.
                switch (tokenPosition) {
                    case "head":
                        header.put(tokenKey, token);
                        break;
                    case "body":
                        body.put(tokenKey, token);
                        break;
                    case "url":
                        // Joins with "&" if buildURL already added a query: "u?a=1" with key "t"
                        // and token "x" becomes "u?a=1&t=x", and "u" becomes "u?t=x".
                        url = url.contains("?") ? String.format("%s&%s=%s", url, tokenKey, token) : String.format("%s?%s=%s", url, tokenKey, token);
                        break;
                    default:
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("令牌拼接失败，前检查令牌位置，token“%s”。", "EvtHttpPlugin_2", "bos-bec-formplugin"), token));
                        return;
                }
            }
            String result = "";
            // 调http服务
            if ("GET".equals(requestType)) {
                sb.append(String.format(ResManager.loadKDString("通过GET方式调用http，参数【url=%1$S,header=%2$S,body=%3$S】，", "BusinessSubscriptionModelPlugin_18", "bos-bec-formplugin"), url, SerializationUtils.toJsonString(header), SerializationUtils.toJsonString(body)));
                result = HttpClientUtil.get(url, header, body);
            } else {
                String bjson = SerializationUtils.toJsonString(body);
                sb.append(String.format(ResManager.loadKDString("通过POST方式调用http，参数【url=%1$S,header=%2$S,body=%3$S】，", "BusinessSubscriptionModelPlugin_19", "bos-bec-formplugin"), url, SerializationUtils.toJsonString(header), bjson));
                result = HttpClientUtil.postjson(url, header, bjson);
            }
            sb.append(String.format(ResManager.loadKDString("返回结果：【%s】，", "BusinessSubscriptionModelPlugin_20", "bos-bec-formplugin"), result));
            String statePath = (String) model.getValue(CONTROL_STATEPATH);
            // Without a state path no pass/fail verdict is made; the raw result is shown as a tip.
            if (statePath == null || "".equals(statePath.trim())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有定义结果描述，返回结果：%s。", "EvtHttpPlugin_10", "bos-bec-formplugin"), result));
            } else {
                String successCode = (String) model.getValue(CONTROL_SUCCESSCODE);
                if (isEmpty(result)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("调用http后返回结果为空，不能拿到状态路径。", "EvtHttpPlugin_6", "bos-bec-formplugin"));
                    return;
                }
                JSONObject rsJson = JSON.parseObject(result);
                String[] path = statePath.split("\\.");
                Object t = rsJson;
                // The null check comes before each step, so a missing last key leaves t null,
                // which String.valueOf turns into "null" before the comparison. Example: statepath
                // "code", response {"code":200} and success code "200" give success.
                for (int i = 0; i < path.length; i++) {
                    if (t == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误，返回结果为空。", "EvtHttpPlugin_7", "bos-bec-formplugin"), rsJson));
                        return;
                    }
                    t = ((JSONObject) t).get(path[i]);
                }
                // The success code must be non-null here; a null makes equals throw, which the
                // catch reports as a failed test.
                if (successCode.equals(String.valueOf(t))) {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("测试成功，返回结果为“%s”。", "EvtHttpPlugin_9", "bos-bec-formplugin"), rsJson), 5000);
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误，返回结果为“%s”。", "EvtHttpPlugin_8", "bos-bec-formplugin"), rsJson));
                }
            }
        } catch (Exception e) {
            // Any exception along the way, including token fetch and JSON parsing, ends here as an
            // error notification carrying the exception message.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("测试失败，错误信息：“%s”。", "EvtHttpPlugin_11", "bos-bec-formplugin"), e.getMessage()));
        } finally {
            // 记录日志，令牌打码
            String logText = sb.toString();
            if (!isEmpty(tokenForLog)) {
                logText = logText.replace(tokenForLog, "******");
            }
            logger.debug(logText);
        }
    }

    /**
     * 事件切换后，刷新编码、名称并清空相关配置
     *
     * @param eventNumber
     * @param serviceNumber
     * @param eventViewNumber
     * @param serviceName
     * @param eventName
     */
    private void changeEvent(String eventNumber, String serviceNumber, String eventViewNumber, String serviceName, String eventName) {
        this.getModel().getDataEntity();
        // The arguments are the page-cache values from before the change; the event ones are
        // replaced from the new event while the cached service ones are kept.
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        if (event == null) {
            this.getModel().setValue(EVENTNUMBER, "");
            this.getPageCache().put(EVENTNUMBER, "");
            this.getPageCache().put(EVENTNAME, "");
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        } else {
            eventNumber = event.getString(NUMBER);
            eventViewNumber = event.getString("numberview");
            eventName = event.getString(NAME);
            //缓存当前服务和事件的数据
            this.getPageCache().put(EVENTNUMBER, eventNumber);
            this.getPageCache().put("eventviewnumber", eventViewNumber);
            this.getPageCache().put(EVENTNAME, eventName);
            this.getModel().setValue(EVENTNUMBER, eventNumber);
            // Number and name are rebuilt only when a service number and name are cached; here the
            // event's own number is used, not its display number, so "e1" and "s1" give "e1.s1".
            if (!this.isEmpty(serviceNumber) && !this.isEmpty(serviceName)) {
                String number = StringUtils.isEmpty(serviceNumber) ? eventNumber : String.format(FORMAT, eventNumber, serviceNumber);
                String name = StringUtils.isEmpty(serviceName) ? eventName : String.format(FORMAT, eventName, serviceName);
                this.getModel().setValue(NUMBER, number);
                this.getModel().setValue(NAME, name);
            }
        }

        // Conditions, settings, failure notice and split settings are cleared, since they were set
        // up for the previous event.
        this.getModel().setValue(CONDITION, "");
        this.getModel().setValue(REALCONDITION, "");
        this.getModel().setValue(SERVICECONFIG, "");
        this.getModel().setValue(NOTIFYTEXT, "");
        this.getModel().setValue(ERRORNOTIFY, "");
        this.getModel().setValue(EVENTSPLITCONF, "");
        // The service stays, but its required flag and panels are refreshed, so the settings form
        // is opened again with the new event's parameters.
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        // 初始化切换事件后，给执行服务设置必录校验
        this.setMustInput(service);
        // 根据服务的配置页面控制服务配置面板显示
        if (service != null) {
            DynamicObject config = service.getDynamicObject(CONFIG);
            if (config == null) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
            } else {
                showFlexpanelap2(service, config);
            }
            showFlexpanelap5(service);
        } else {
            this.getPageCache().put(SERVICENUMBER, "");
            this.getPageCache().put(SERVICENAME, "");
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        }
    }

    /**
     * 服务切换后，刷新编码、名称并清空服务配置
     *
     * @param eventNumber
     * @param serviceNumber
     * @param eventViewNumber
     * @param serviceName
     * @param eventName
     */
    private void changeService(String eventNumber, String serviceNumber, String eventViewNumber, String serviceName, String eventName) {
        // Mirrors changeEvent for the service side; here the number uses the event's display
        // number, so display number "ev" with service "s2" gives "ev.s2".
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        // 初始化切换服务后，给执行服务设置必录校验
        this.setMustInput(service);
        // Cleared before the settings form is embedded, so the new service's form opens without
        // the previous service's settings.
        this.getModel().setValue(SERVICECONFIG, "");
        if (service != null) {
            ILocaleString localeString = service.getLocaleString(NAME);
            serviceNumber = service.getString(NUMBER);
            serviceName = localeString == null ? service.getString(NAME) : localeString.toString();
            // 非多语言版本不存在个性化地区，兼容成功
            // 缓存当前服务和事件的数据
            this.getPageCache().put(SERVICENUMBER, serviceNumber);
            this.getPageCache().put(SERVICENAME, serviceName);
            this.getModel().setValue(SERVICENUMBER, serviceNumber);
            // Number and name are composed only when an event number and name are cached;
            // otherwise both keep their current values.
            if (!this.isEmpty(eventNumber) && !this.isEmpty(eventName)) {
                String number = StringUtils.isEmpty(eventViewNumber) ? serviceNumber : String.format(FORMAT, eventViewNumber, serviceNumber);
                String name = StringUtils.isEmpty(eventName) ? serviceName : String.format(FORMAT, eventName, serviceName);

                this.getModel().setValue(NUMBER, number);
                this.getModel().setValue(NAME, name);
            }
            DynamicObject config = service.getDynamicObject(CONFIG);
            if (config == null) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
            } else {
                showFlexpanelap2(service, config);
            }
            showFlexpanelap5(service);
            // Cleared after the panel refresh, so even when the panel stays visible the new
            // service starts without split settings.
            this.getModel().setValue(EVENTSPLITCONF, "");
        } else {
            this.getPageCache().put(SERVICENUMBER, "");
            this.getPageCache().put(SERVICENAME, "");
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        }
    }


    /**
     * 数值变化监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Cached values are read before dispatch because the change handlers overwrite the cache
        // with the new event or service.
        String eventNumber = this.getPageCache().get(EVENTNUMBER);
        String eventViewNumber = this.getPageCache().get("eventviewnumber");
        String serviceNumber = this.getPageCache().get(SERVICENUMBER);
        String eventName = this.getPageCache().get(EVENTNAME);
        String serviceName = this.getPageCache().get(SERVICENAME);
        if (EVENT.equals(propName)) {
            changeEvent(eventNumber, serviceNumber, eventViewNumber, serviceName, eventName);
        } else if (SERVICE.equals(propName)) {
            changeService(eventNumber, serviceNumber, eventViewNumber, serviceName, eventName);
        } else if (CONDITION.equals(propName)) {
            // Clearing the displayed condition also clears the full rule in realcondition, so the
            // rule editor opens empty next time.
            if (StringUtils.isEmpty(this.getModel().getValue(CONDITION).toString())) {
                this.getModel().setValue(REALCONDITION, "");
            }
        } else if (EXECUTOR.equals(propName)) {
            // An emptied executor also clears its stored value, so the executor dialog opens with
            // no receiver preset.
            if (StringUtils.isEmpty(this.getModel().getValue(EXECUTOR).toString())) {
                this.getModel().setValue(EXECUTOR, "");
                this.getModel().setValue(EXECUTORVALUE, "");
            }
        } else if (IFSPLITEVENT.equals(propName)) {
            Boolean ifSplitEvent = (Boolean) this.getModel().getValue(IFSPLITEVENT);
            // A null checkbox value is treated as unchecked.
            ifSplitEvent = ifSplitEvent == null ? false : ifSplitEvent;
            this.getView().setVisible(ifSplitEvent, new String[]{EVENTSPLITCONF});
            // Checking split unchecks merge and sets the strategy to "1"; unchecking split clears
            // the strategy unless merge is still checked.
            convertType(ifSplitEvent, IFMERGEEVENT, "1");
            if(ifSplitEvent && PluginUtil.isEmpty((String) this.getModel().getValue(EVENTSPLITCONF))){
                // When split is turned on without settings, a default JSON with split type
                // "billid" and an empty split size is stored.
                this.getModel().setValue(EVENTSPLITCONF,"{\"splittype\":\"billid\",\"splitsize\":\"\"}");
            }
        } else if (IFMERGEEVENT.equals(propName)) {
            Boolean ifMergeEvent = (Boolean) this.getModel().getValue(IFMERGEEVENT);
            ifMergeEvent = ifMergeEvent == null ? false : ifMergeEvent;
            // Same rule as for split, with strategy "2" when merge is checked.
            convertType(ifMergeEvent, IFSPLITEVENT, "2");
        }
    }

    /**
     * 控制拆分和合并
     *
     * @param checked
     * @param otherKey
     * @param value
     */
    private void convertType(boolean checked, String otherKey, String value) {
        // Keeps split and merge mutually exclusive: checking one sets the other to "false" and
        // stores its strategy code; unchecking clears the strategy only if the other box is
        // unchecked or null.
        if (checked) {
            this.getModel().setValue(otherKey, "false");
            this.getModel().setValue(EXECUTIONSTRATEGY, value);
        } else {
            Boolean otherChecked = (Boolean) this.getModel().getValue(otherKey);
            if (otherChecked == null || !otherChecked) {
                this.getModel().setValue(EXECUTIONSTRATEGY, "");
            }
        }
    }

    /**
     * Whitespace-only values count as empty, as does null.
     */
    private boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }

    /**
     * 回调处理
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (PluginUtil.isEmpty(actionId)) {
            return;
        }
        // Each case matches the action id given to a dialog's CloseCallBack; a null result, as
        // when a dialog is closed without data, leaves the fields untouched.
        switch (actionId) {
            case "configCloseCallBack":
                // The result is cast to JSONObject, so any other return type throws
                // ClassCastException here.
                JSONObject ret = (JSONObject) event.getReturnData();
                if (ret != null) {
                    this.getModel().setValue(SERVICECONFIG, event.getReturnData());
                }
                return;
            case "condition":
                // The rule editor returns a map whose "expression" is shown in the condition
                // field; the whole map is kept as JSON in realcondition and also cached under
                // "value".
                Map<String, String> retCondition = (Map<String, String>) event.getReturnData();
                if (retCondition != null) {
                    this.getModel().setValue(CONDITION, retCondition.get("expression"));
                    this.getModel().setValue(REALCONDITION, SerializationUtils.toJsonString(retCondition));
                    this.getPageCache().put("value", SerializationUtils.toJsonString(retCondition));
                }
                return;
            case "notifyCloseCallBack":
                JSONObject retNotify = (JSONObject) event.getReturnData();
                if (retNotify != null) {
                    this.getModel().setValue(ERRORNOTIFY, event.getReturnData());
                    // The notice config is kept whole in errornotify, while notifytext shows only
                    // its receiver entry.
                    this.getModel().setValue(NOTIFYTEXT, retNotify.get("receiver"));
                }
                return;
            case "participantCloseCallBack":
                JSONObject returnData = (JSONObject) event.getReturnData();
                if (returnData != null) {
                    this.getModel().setValue(EXECUTOR, returnData.get(RECEIVER));
                    this.getModel().setValue(EXECUTORVALUE, returnData.get(RECEIVERVALUE));
                }
                return;
            case "splitCloseCallBack":
                // Split settings are stored as returned, of whatever type, when non-null.
                Object retSplit = event.getReturnData();
                if (null != retSplit) {
                    this.getModel().setValue(EVENTSPLITCONF, retSplit);
                }
                return;
            default:
                return;
        }
    }

    /**
     * 事件处理 在保存之前判断编码是否重复
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            Object id = getPKID(getView());
            // The id is turned into a Long so it can be compared with the id of a record that has
            // the same number; a new record keeps a null id, so any match counts as a duplicate.
            if (id != null) {
                id = Long.parseLong(String.valueOf(id));
            }
            String number = (String) this.getModel().getValue(NUMBER);
            // The number must match PROCESS_NUMBER_REGULAR and be at most 80 characters; these
            // branches set cancel without returning, so the checks below still run and may show
            // their own tip.
            if (number != null && matchPattern(PROCESS_NUMBER_REGULAR, number)) {
                if (number.length() > 80) {
                    this.getView().showTipNotification(ResManager.loadKDString("订阅编码长度不能超过80个字符。", "BusinessSubscriptionModelPlugin_7", "bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("“编码”请使用字母、数字、下划线或点的组合方式，且必须以字母开头。", "BusinessSubscriptionModelPlugin_6", "bos-bec-formplugin"));
                args.setCancel(Boolean.TRUE);
            }
            QFilter qFilter = new QFilter(NUMBER, "=", String.valueOf(this.getModel().getValue(NUMBER)));
            DynamicObject querySub = BusinessDataServiceHelper.loadSingle(EVT_SUBSCRIPTION, "id", new QFilter[]{qFilter});
            // A record with the same number blocks the save unless it is the record being edited.
            if (querySub != null && !Long.valueOf(querySub.getLong("id")).equals(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "BusinessSubscriptionModelPlugin_8", "bos-bec-formplugin"));
                args.setCancel(true);
                return;
            }
            // 消息事件不能绑定发送消息服务
            DynamicObject serviceNumberObj = (DynamicObject) this.getModel().getValue(SERVICE);
            DynamicObject eventNumberObj = (DynamicObject) this.getModel().getValue(EVENT);
            if (null != serviceNumberObj && null != eventNumberObj) {
                String serviceNumber = (String) serviceNumberObj.get(NUMBER);
                String eventNumber = (String) eventNumberObj.get(NUMBER);
                // The service number is compared ignoring case, as beforeF7Select's filter
                // prevents the same pair from being chosen.
                if (MESSAGE_EVENTS.contains(eventNumber) && "sendMsg".equalsIgnoreCase(serviceNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持消息事件和发送消息服务的绑定，请重新设置。", "BusinessSubscriptionModelPlugin_13", "bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            // 消息通知超长处理
            if (PluginUtil.isEmpty((String) this.getModel().getValue(NOTIFYTEXT))) {
                this.getModel().setValue(ERRORNOTIFY, "");
            } else {
                String notifyText = (String) this.getModel().getValue(NOTIFYTEXT);
                // Text over 99 characters keeps the first 97 and adds the two-character ellipsis,
                // for example 120 characters become 99.
                if (notifyText.length() > 99) {
                    this.getModel().setValue(NOTIFYTEXT, String.format("%1$s%2$s", notifyText.substring(0, 97), "……"));
                }
            }
            // 判断服务和保存数据必录
            if (checkService(serviceNumberObj)) {
                args.setCancel(true);
                return;
            }
            // 校验重复订阅
            if ("true".equals(this.getPageCache().get(CONFIRMSAVE))) {
                return;
            }
            DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
            DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
            QFilter eventFilter = new QFilter(EVENT, "=", event.getPkValue());
            // The service is non-null here because checkService returns true, and the save
            // returns, when it is null.
            QFilter serviceFilter = new QFilter(SERVICE, "=", service.getPkValue());
            // Since && binds before ||, a prompt appears when a new record would add to one
            // existing event/service pair, or when two or more such records exist; editing the
            // only matching record gives no prompt.
            if (QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{eventFilter, serviceFilter}) &&
                    QueryServiceHelper.query(EVT_SUBSCRIPTION, "id", new QFilter[]{eventFilter, serviceFilter}).size() == 1 && null == id
                    || QueryServiceHelper.query(EVT_SUBSCRIPTION, "id", new QFilter[]{eventFilter, serviceFilter}).size() > 1) {
                args.setCancel(true);
                String information = ResManager.loadKDString("当前所选事件已存在相同服务的订阅，是否继续保存？", "BusinessSubscriptionModelPlugin_12", "bos-bec-formplugin");
                // The save stays cancelled; answering Yes in the prompt repeats it through
                // confirmCallBack.
                this.getView().showConfirm(information, MessageBoxOptions.YesNo, new ConfirmCallBackListener(EXISTSUBSCRIPTIONCONFIRM));
            }
        }
        if (args.getSource() instanceof Donothing) {
            // A Donothing operation runs the test HTTP call with the embedded form's test values.
            tryTrigger();
        }
    }

    /**
     * 判断构建的服务是否正常
     */
    private boolean checkService(DynamicObject service) {
        // Returns true to cancel the save. Each of the five BECSERVICES numbers needs the embedded
        // child view and its own check, which also writes serviceconfig; any other service passes
        // with serviceconfig as typed.
        if (service != null && !PluginUtil.isEmpty((String) service.get(NUMBER))) {
            IFormView childView = null;
            // This switch is case-sensitive, while showServiceConfig matches BECSERVICES ignoring
            // case.
            switch ((String) service.get(NUMBER)) {
                case "sendMsg":// 发消息
                    childView = getChildView();
                    if (childView == null) {
                        return true;
                    }
                    return checkSaveSendMessage(childView);
                case "executeOperation":// 操作执行
                    childView = getChildView();
                    if (childView == null) {
                        return true;
                    }
                    return checkSaveOperation(childView);
                case "executePlugin":// 插件执行
                    childView = getChildView();
                    if (childView == null) {
                        return true;
                    }
                    return checkSavePlugin(childView);
                case "microService":// 微服务调用
                    childView = getChildView();
                    if (childView == null) {
                        return true;
                    }
                    return checkSaveMicro(childView);
                case "triggerHttpService":// 触发HTTP服务
                    childView = getChildView();
                    if (childView == null) {
                        return true;
                    }
                    return checkSaveHttp(childView);
                default:
                    return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return true;
        }
    }

    /**
     * Returns the embedded settings view, or shows the "select a service" tip and returns null
     * when no page id is cached or the page is not found.
     */
    private IFormView getChildView() {
        String pageId = this.getPageCache().get("inContainerPageId");
        if (pageId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return null;
        }
        IFormView childView = this.getView().getView(pageId);
        if (childView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return null;
        }
        return childView;
    }


    /**
     * 校验并保存发消息
     */
    private boolean checkSaveSendMessage(IFormView childView) {
        String content = (String) childView.getModel().getValue("content");
        // The text "{}" is treated like empty content.
        if (StringUtils.isEmpty(content) || content.equals("{}")) {
            this.getView().showTipNotification(ResManager.loadKDString("消息内容不能为空", "AutoMsgPlugin_0", "bos-bec-formplugin"), 3000);
            return true;
        }
        if (PluginUtil.isEmpty((String) childView.getModel().getValue("receiver"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“消息接收人”。", "BusinessSubscriptionModelPlugin_24", "bos-bec-formplugin"));
            return true;
        } else {
            // The send-message config is built from the child form's fields; serviceconfig
            // receives it only if every check below passes.
            JSONObject obj = new JSONObject();
            obj.put("receiver", childView.getModel().getValue("receiver"));
            obj.put("receivervalue", childView.getModel().getValue("receivervalue"));
            obj.put("url", childView.getModel().getValue("url"));
            obj.put("content", content);
            obj.put("urlvalue", childView.getModel().getValue("urlvalue"));
            obj.put("batch", childView.getModel().getValue("batch"));
            // signalemail keeps its form value only when a comma-separated channel in notifytype
            // passes PluginUtil.isEmailChannel; otherwise it is stored as false.
            boolean containEmailChannel = false;
            Object value = childView.getModel().getValue(NOTIFYTYPE);
            String[] channelArray = new String[0];
            if ((null != value) && PluginUtil.isNotEmpty(value.toString())) {
                channelArray = value.toString().split(",");
            }
            for (String currentSelectionChannel : channelArray) {
                if (PluginUtil.isEmailChannel(currentSelectionChannel)) {
                    containEmailChannel = true;
                    break;
                }
            }
            if (!containEmailChannel) {
                obj.put(SIGNALEMAIL, false);
            } else {
                obj.put(SIGNALEMAIL, childView.getModel().getValue(SIGNALEMAIL));
            }
            String url = (String) childView.getModel().getValue("url");
            // With a bill link set, the content must carry a title: a non-blank emailTitle is
            // preferred over title, and a blank one blocks the save.
            if (!StringUtils.isBlank(url)) {
                try {
                    JSONObject msgMap = JSONObject.parseObject(content);
                    Object title = msgMap.get("title");
                    Object emailTitle = msgMap.get("emailTitle");
                    if (emailTitle != null && emailTitle.toString().trim().length() > 0) {
                        title = msgMap.get("emailTitle");
                    }
                    if (title == null || title.toString().trim().length() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有填写消息标题单据链接才能生效。", "AutoMsgPlugin_6", "bos-bec-formplugin"), 3000);
                        return true;
                    }
                    String lang = Lang.get().toString();
                    // A multilingual title needs a non-blank entry for the current language, for
                    // example the key returned by Lang.get().
                    if (title instanceof JSONObject) {
                        JSONObject titleObj = JSONObject.parseObject(title.toString());
                        if (null == titleObj || StringUtils.isBlank(titleObj.getString(lang))) {
                            this.getView().showTipNotification(ResManager.loadKDString("只有填写消息标题单据链接才能生效。", "AutoMsgPlugin_6", "bos-bec-formplugin"), 3000);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // A content string that cannot be parsed is only logged, and the save goes on.
                    logger.warn(WfUtils.getExceptionStacktrace(e));
                }
            } else if (content.contains("{billformUrl}")) {
                childView.getModel().getValue("url");
                this.getView().showTipNotification(ResManager.loadKDString("需要配置单据链接参数，“消息内容”中的单据链接{billformUrl}才会生效。", "AutoMsgPlugin_1", "bos-bec-formplugin"), 3000);
                return true;
            }
            obj.put(NOTIFYTYPE, childView.getModel().getValue(NOTIFYTYPE));
            this.getModel().setValue(SERVICECONFIG, obj);
            return false;
        }
    }

    /**
     * 校验保存操作执行
     */
    private boolean checkSaveOperation(IFormView childView) {
        // The operation settings form places its own sub-page, whose id it caches under
        // "subPageId"; all fields are read from that inner view.
        String subpageId = childView.getPageCache().get("subPageId");
        if (subpageId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return true;
        }
        childView = childView.getView(subpageId);
        if (childView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return true;
        }
        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        String eventType = (String) event.get(EVENTTYPE);
        // Cosmic events use the entity-relation form and its own check; other event types need a
        // target entity and an operation.
        if (EVENTTYPE_COSMIC.equals(eventType)) {
            return checkSaveCosmicOperation(childView);
        }
        JSONObject json = new JSONObject();
        DynamicObject entity = (DynamicObject) childView.getModel().getValue(TARGETENTITY);
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择执行操作的实体。", "CustomExecutionOperationPlugin_0", "bos-bec-formplugin"), 3000);
            return true;
        }
        String operation = (String) childView.getModel().getValue(OPERATION);
        String operationName = (String) childView.getModel().getValue(OPERATIONNAME);
        if (PluginUtil.isEmpty(operation) || PluginUtil.isEmpty(operationName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“执行操作”。", "CustomExecutionOperationPlugin_1", "bos-bec-formplugin"), 3000);
            return true;
        } else {
            // The config keeps the target entity's primary key, the operation key and name,
            // optional operation params and the optype "custom".
            json.put(TARGETENTITY, entity.getPkValue());
            json.put(OPERATIONNAME, childView.getModel().getValue(OPERATIONNAME));
            json.put(OPERATION, childView.getModel().getValue(OPERATION));
            String operateParamsConf = (String) childView.getModel().getValue(OPERATEPARAMSCONF);
            if (operateParamsConf != null) {
                json.put(OPERATEPARAMSCONF, operateParamsConf);
            }
            FilterGrid filterGrid = (FilterGrid) childView.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // The filter grid's condition is serialized to a JSON string and nested inside the
            // config.
            json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
            json.put(CACHEKEY_OPTYPE, "custom");
            this.getModel().setValue(SERVICECONFIG, json);
            return false;
        }
    }

    /**
     * 校验保存操作执行
     */
    private boolean checkSaveCosmicOperation(IFormView childView) {
        // Stores optype "cosmic" and the entity range. With range anyentity, a target entity and
        // relation type are required, and the custom types also need both field mappings and no
        // error the child form cached for them.
        JSONObject json = new JSONObject();
        String entityRange = (String) childView.getModel().getValue(ENTITYRANGE);
        json.put(CACHEKEY_OPTYPE, "cosmic");
        json.put(ENTITYRANGE, entityRange);
        if (ENTITYRANGE_ANYENTITY.equals(entityRange)) {
            DynamicObject targetEntity = (DynamicObject) childView.getModel().getValue(TARGETENTITY);
            if (targetEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“目标实体”。", "EntityRelationshipPlugin_2", "bos-bec-formplugin"));
                return true;
            }

            String relationType = (String) childView.getModel().getValue(RELATIONTYPE);
            if (PluginUtil.isEmpty(relationType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“关系类型”。", "EntityRelationshipPlugin_4", "bos-bec-formplugin"));
                return true;
            }
            json.put(RELATIONTYPE, relationType);
                String errorInfo = "";
                // 自定义类型，需要验证表达式是否正常
                if (RELATIONTYPE_CUSTOMDOWN.equals(relationType) || RELATIONTYPE_CUSTOMUP.equals(relationType)) {
                    if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
                        // customUp reads the child's error cached under "Error_srcfield",
                        // customDown the one under "Error_targetfield"; a non-empty error blocks
                        // the save with that message.
                        errorInfo = childView.getPageCache().get(String.format("Error_%s", SRCFIELD));
                    } else { // RELATIONTYPE_CUSTOMDOWN.equals(relationType)
                        errorInfo = childView.getPageCache().get(String.format("Error_%s", TARGETFIELD));
                    }
                    if (PluginUtil.isNotEmpty(errorInfo)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s，请重新定义。", "EntityRelationshipPlugin_7", "bos-bec-formplugin"), errorInfo));
                        return true;
                    }
                    String srcField = (String) childView.getModel().getValue(SRCFIELD);
                    String targetField = (String) childView.getModel().getValue(TARGETFIELD);
                    if (PluginUtil.isEmpty(srcField)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择“当前实体属性”。", "EntityRelationshipPlugin_5", "bos-bec-formplugin"));
                        return true;
                    }
                    if (PluginUtil.isEmpty(targetField)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择“实体字段”。", "EntityRelationshipPlugin_6", "bos-bec-formplugin"));
                        return true;
                    }
                    json.put(SRCFIELD, srcField);
                    json.put(TARGETFIELD, targetField);
                }
            // The target entity is stored only for the anyentity range.
            json.put(TARGETENTITY, targetEntity.getPkValue());
        }
        String operateParamsConf = (String) childView.getModel().getValue(OPERATEPARAMSCONF);
        if (operateParamsConf != null) {
            json.put(OPERATEPARAMSCONF, operateParamsConf);
        }
        DynamicObject eventEntity = (DynamicObject) childView.getModel().getValue(EVENTENTITY);
        String operation = (String) childView.getModel().getValue(OPERATION);
        String operationName = (String) childView.getModel().getValue(OPERATIONNAME);
        if (PluginUtil.isEmpty(operation) || PluginUtil.isEmpty(operationName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“执行操作”。", "EntityRelationshipPlugin_8", "bos-bec-formplugin"));
            return true;
        } else {
            // Event entity, operation, relation description and the serialized filter are stored
            // once the operation key and name are both present.
            json.put(EVENTENTITY, eventEntity.getPkValue());
            json.put(OPERATION, operation);
            json.put(OPERATIONNAME, childView.getModel().getValue(OPERATIONNAME));
            json.put(RELATIONDESC, childView.getModel().getValue(RELATIONDESC));
            FilterGrid filterGrid = (FilterGrid) childView.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
            this.getModel().setValue(SERVICECONFIG, json);
            return false;
        }
    }

    /**
     * Requires a plugin class. The value entry is the JSON text of class, appid and any operation
     * params, made before value, type and scriptid are added, so it holds only those first keys.
     */
    private boolean checkSavePlugin(IFormView childView) {
        if (PluginUtil.isEmpty((String) childView.getModel().getValue(CLASS))) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写插件类。", "PluginscfgPlugin_0", "bos-bec-formplugin"));
            return true;
        }
        JSONObject obj = new JSONObject();
        obj.put(CLASS, childView.getModel().getValue(CLASS));
        obj.put(APPID, childView.getModel().getValue(APPID));
        // 执行插件配置项   操作参数
        if (childView.getModel().getValue(OPERATEPARAMSCONF) != null) {
            obj.put(OPERATEPARAMSCONF, childView.getModel().getValue(OPERATEPARAMSCONF));
        }
        String clazz = obj.toString();
        obj.put(VALUE, clazz);
        obj.put(TYPE, CLASS);
        obj.put(SCRIPTID, childView.getModel().getValue(SCRIPTID));
        this.getModel().setValue(SERVICECONFIG, obj);
        return false;
    }

    /**
     * Requires a method name, a service name and an app. Cloud and app numbers are stored under
     * the keys "cloud" and "appid", and every parameter row needs a value and a type.
     */
    private boolean checkSaveMicro(IFormView childView) {
        if (PluginUtil.isEmpty((String) childView.getModel().getValue(METHODNAME))) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“方法名”。", "BusinessSubscriptionModelPlugin_21", "bos-bec-formplugin"));
            return true;
        }
        if (PluginUtil.isEmpty((String) childView.getModel().getValue(SERVICENAME))) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“服务名称”。", "BusinessSubscriptionModelPlugin_22", "bos-bec-formplugin"));
            return true;
        }
        if (childView.getModel().getValue(APPID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求选择“业务应用”。", "BusinessSubscriptionModelPlugin_23", "bos-bec-formplugin"));
            return true;
        }
        JSONObject obj = new JSONObject();
        String cloudNumber = (String) childView.getModel().getValue(CLOUDNUMBER);
        String appNumber = (String) childView.getModel().getValue(APPNUMBER);
        obj.put("cloud", cloudNumber);
        obj.put("appid", appNumber);
        obj.put(SERVICENAME, childView.getModel().getValue(SERVICENAME));
        obj.put(METHODNAME, childView.getModel().getValue(METHODNAME));
        AbstractGrid grid = childView.getControl(PARAMS);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(PARAMS);
        List<Map<String, Object>> extParams = new ArrayList<>(col.size());
        for (DynamicObject row : col) {
            String nameResult = row.getString(NAME);
            String valResult = row.getString(VAL);
            // The first invalid row stops the check with a tip, leaving serviceconfig as it was.
            if (PluginUtil.isEmpty(valResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("参数值不能为空。", "MicroServicePlugin_1", "bos-bec-formplugin"), 3000);
                return true;
            }
            String typeResult = row.getString(TYPE);
            if (typeResult == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“参数类型”。", "MicroServicePlugin_0", "bos-bec-formplugin"), 3000);
                return true;
            }
            String mustValue = row.getString(MUST);
            String entityResult = "";
            // A row's entity is tested through its string form, then replaced by the entity's
            // number; rows without one store null.
            if (PluginUtil.isNotEmpty(row.getString(ENTITY))) {
                entityResult = row.getDynamicObject(ENTITY).get("number").toString();
            } else {
                entityResult = null;
            }
            Map<String, Object> map = new HashMap<>();
            map.put(NAME, nameResult);
            map.put(VAL, valResult);
            map.put(TYPE, typeResult);
            map.put(MUST, mustValue);
            map.put(ENTITY, entityResult);
            extParams.add(map);
        }
        obj.put(PARAMS, extParams);
        this.getModel().setValue(SERVICECONFIG, obj);
        return false;
    }


    /**
     * Requires a URL and request type; unless the auth type is noAuth, token key, token position
     * and auth config are required too. The success code is kept only with a state path, and each
     * grid is added only if non-empty.
     */
    private boolean checkSaveHttp(IFormView childView) {
        IDataModel model = childView.getModel();
        Map<String, Object> result = new HashMap();
        String url = (String) model.getValue(CONTROL_URL);
        String requestType = (String) model.getValue(CONTROL_REQUESTTYPE);
        if (!StringUtils.isBlank(url) && !StringUtils.isBlank(requestType)) {
            // 请求方式
            result.put(CONTROL_REQUESTTYPE, requestType);
            // URL
            result.put(CONTROL_URL, url);
            // 授权控制
            String authType = (String) model.getValue(CONTROL_AUTHTYPE);
            result.put(CONTROL_AUTHTYPE, authType);
            // 授权配置
            if (!AUTHTYPE_NOAUTH.equals(authType)) {
                String tokenKey = (String) model.getValue(CONTROL_TOKENKEY);
                String tokenPosition = (String) model.getValue(CONTROL_TOKENPOSITION);
                String cfg = (String) model.getValue(CONTROL_AUTHCCONFIG);
                // 参数判空
                if (StringUtils.isBlank(tokenKey) || StringUtils.isBlank(tokenPosition) || StringUtils.isBlank(cfg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“令牌标识”、“令牌追加位置”或“授权配置”。", "EvtTriggerHttpCfgPlugin_1", "bos-bec-formplugin"));
                    return true;
                }
                result.put(CONTROL_AUTHCCONFIG, cfg);
                result.put(CONTROL_TOKENKEY, tokenKey);
                result.put(CONTROL_TOKENPOSITION, tokenPosition);
            }
            String statePath = (String) model.getValue(CONTROL_STATEPATH);
            // 没写状态路径时,不要状态码
            if (PluginUtil.isNotEmpty(statePath)) {
                result.put(CONTROL_STATEPATH, statePath);
                result.put(CONTROL_SUCCESSCODE, model.getValue(CONTROL_SUCCESSCODE));
            }
            List<Map<String, Object>> requestHead = getEntryData(childView, ENTRY_HEAD, "headkey", CONTROL_HEADVALUE, CONTROL_HEADTESTVALUE);
            if (!requestHead.isEmpty()) {
                result.put(ENTRY_HEAD, requestHead);
            }

            List<Map<String, Object>> requestBody = getEntryData(childView, ENTRY_BODY, "bodykey", CONTROL_BODYVALUE, CONTROL_BODYTESTVALUE);
            if (!requestBody.isEmpty()) {
                result.put(ENTRY_BODY, requestBody);
            }

            List<Map<String, Object>> requesturl = getEntryData(childView, ENTRY_URL, "urlkey", CONTROL_URLVALUE, CONTROL_URLTESTVALUE);
            if (!requesturl.isEmpty()) {
                result.put(ENTRY_URL, requesturl);
            }

            // Serializing the map and parsing it back with fastjson stores a JSONObject, the same
            // kind of value the other checks put into serviceconfig.
            this.getModel().setValue(SERVICECONFIG, JSON.parse(SerializationUtils.toJsonString(result)));
            return false;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请填写请求方式或URL。", "EvtTriggerHttpCfgPlugin_0", "bos-bec-formplugin"));
            return true;
        }
    }

    /**
     * Unlike getMapData, keeps rows whose test value is null and stores key, value and test value
     * under their own column names in row order; for example headkey "A", headvalue "x" and no
     * test value give {headkey=A, headvalue=x, headtestvalue=null}.
     */
    private List<Map<String, Object>> getEntryData(IFormView childView, String entryName, String keyName, String valueName, String testValueName) {
        DynamicObjectCollection col = childView.getControl(entryName).getModel().getEntryEntity(entryName);
        List<Map<String, Object>> result = new ArrayList<>(col.size());
        for (DynamicObject row : col) {
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            if (keyResult != null && !"".equals(keyResult) && valueResult != null) {
                Map<String, Object> map = new HashMap<>();
                map.put(keyName, keyResult);
                map.put(valueName, valueResult);
                map.put(testValueName, testValue);
                result.add(map);
            }
        }
        return result;
    }


    /**
     * 弹出已存在相同服务的订阅消息 处理
     *
     * @param e
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only a Yes on the duplicate prompt saves again; No leaves the save cancelled.
        if (EXISTSUBSCRIPTIONCONFIRM.equals(callBackId) && "Yes".equals(e.getResult().name())) {
            this.getPageCache().put(CONFIRMSAVE, "true");
            this.getView().invokeOperation(SAVE);
            // Removed as soon as invokeOperation returns, so the flag applies only to the save
            // started here.
            this.getPageCache().remove(CONFIRMSAVE);
        }
    }

    /**
     * Returns the primary key the form was opened with, or null for a new record.
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * beforeF7Select事件监听
     *
     * @param evt
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the service picker is filtered; without an event it is cancelled with a tip.
        if (SERVICE.equals(fieldKey)) {
            DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
            if (event == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选取事件。", "BusinessSubscriptionModelPlugin_9", "bos-bec-formplugin"), 3000);
                evt.setCancel(true);
                return;
            } else {
                // 触发http服务只能默认触发，不能被选择。
                String[] filters = {"triggerHttpService"};
                // 消息事件不允许选择发消息
                if (MESSAGE_EVENTS.contains(event.get(NUMBER))) {
                    filters = new String[]{"triggerHttpService", "sendMsg"};
                }
                QFilter qFilter = new QFilter("number", "not in", filters);
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        Object id = getPKID(getView());
        if (null != id) {
            // When PluginUtil.judgePreinsData returns true for the record, the model is marked
            // unchanged before the form closes.
            boolean preinsData = PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.valueOf(Long.parseLong(String.valueOf(id))));
            if (true == preinsData) {
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 根据编码获取以该开头的所有的编码
     *
     * @param number 复制后的编码前缀
     * @return
     */
    private List<String> getAllSubscription(String number) {
        List<String> subscriptionNumbers = new ArrayList<>();
        // Reads all numbers starting with the given prefix, bound as the LIKE parameter "prefix%";
        // any query failure is logged and the list gathered so far, possibly empty, is returned.
        try (DataSet ds = DB.queryDataSet("getAllSubscription", DBRoute.workflow, getAllSubscriptionSQL(), new Object[]{number + "%"})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String subscriptionNumber = (String) row.get("fnumber");
                subscriptionNumbers.add(subscriptionNumber);
            }
        } catch (Exception e) {
            logger.warn("statisticsData方法数据查询失败，异常信息：" + e.getMessage());
        }
        return subscriptionNumbers;
    }

    private String getAllSubscriptionSQL() {
        // The prefix is bound as a parameter, not joined into the SQL text.
        StringBuilder sql = new StringBuilder();
        sql.append("select fnumber ");
        sql.append("from t_evt_subscription ");
        sql.append("where fnumber  like ? ");
        return sql.toString();
    }

    /**
     * Copies event, service, settings, status, condition, executor, failure notice and flags from
     * the source record into the new form; number and name are not copied, and the number is set
     * afterwards by assignNumberFromOldSubscription.
     */
    private void copyFromOldSubscription(DynamicObject dynamicObject) {
        DynamicObject event = (DynamicObject)dynamicObject.get(EVENT);
        DynamicObject service = (DynamicObject)dynamicObject.get(SERVICE);
        String serviceconfig = (String)dynamicObject.get(SERVICECONFIG);
        String status = (String)dynamicObject.get(STATUS);
        String condition = (String)dynamicObject.get(CONDITION);
        String executor = (String)dynamicObject.get(EXECUTOR);
        String executorvalue = (String)dynamicObject.get(EXECUTORVALUE);
        String realcondition = (String)dynamicObject.get(REALCONDITION);
        String errorstrategy = (String)dynamicObject.get(ERRORSTRATEGY);
        String notifytext = (String)dynamicObject.get(NOTIFYTEXT);
        String errornotify = (String)dynamicObject.get(ERRORNOTIFY);
        String eventnumber = (String)dynamicObject.get(EVENTNUMBER);
        String servicenumber = (String)dynamicObject.get(SERVICENUMBER);
        boolean isconcurrent = (Boolean)dynamicObject.get(ISCONCURRENT);
        boolean ismodified = (Boolean)dynamicObject.get(ISMODIFIED);
        this.getModel().setValue(EVENT, event);
        this.getModel().setValue(SERVICE, service);
        this.getModel().setValue(SERVICECONFIG, serviceconfig);
        this.getModel().setValue(ISCONCURRENT, isconcurrent);
        this.getModel().setValue(STATUS, status);
        this.getModel().setValue(CONDITION, condition);
        this.getModel().setValue(EXECUTOR, executor);
        this.getModel().setValue(EXECUTORVALUE, executorvalue);
        this.getModel().setValue(REALCONDITION, realcondition);
        this.getModel().setValue(ERRORSTRATEGY, errorstrategy);
        this.getModel().setValue(NOTIFYTEXT, notifytext);
        this.getModel().setValue(ERRORNOTIFY, errornotify);
        this.getModel().setValue(EVENTNUMBER, eventnumber);
        this.getModel().setValue(SERVICENUMBER, servicenumber);
        this.getModel().setValue(ISMODIFIED, ismodified);
    }

    /**
     * The new number is the source number plus "_copy"; if taken, the highest numeric suffix among
     * numbers with that prefix is found and incremented. Example: "abc_copy" and "abc_copy3"
     * exist, so the result is "abc_copy4".
     */
    private void assignNumberFromOldSubscription(DynamicObject dynamicObject) {
        String number = (String)dynamicObject.get(NUMBER);
        number = number + COPY;
        QFilter qFilter = new QFilter(NUMBER, "=", number);
        if (QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{qFilter})) {
            List<String> allSubscription = getAllSubscription(number);
            int index = 0;
            for (int i = 0; i < allSubscription.size(); i++) {
                String subscriptionNumber = allSubscription.get(i);
                String subscriptionNumberIndex = subscriptionNumber.substring(number.length());
                // Empty, non-numeric and "_copy"-containing suffixes are skipped, so "abc_copy"
                // alone gives index 0 and then "abc_copy1", and "abc_copy_copy" is ignored.
                if (subscriptionNumberIndex.length() != 0 && !subscriptionNumberIndex.contains(COPY)
                        && StringUtils.isNumeric(subscriptionNumberIndex) && Integer.parseInt(subscriptionNumberIndex) > index) {
                    index = Integer.parseInt(subscriptionNumberIndex);
                }
            }
            number += (index + 1);
            this.getModel().setValue(NUMBER, number);
        } else {
            this.getModel().setValue(NUMBER, number);
        }
    }

}
