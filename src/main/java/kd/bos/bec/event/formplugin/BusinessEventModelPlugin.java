/*
 * Drives an event definition form whose type is either entity-bound ("cosmic") or hand-defined
 * ("custom"). For entity-bound events, a business object and an operation are picked in modal
 * dialogs. The event code and name are then built as "entity.operation", and a field picker fills
 * the parameter grid. Type changes, data binding and subscription or preset checks decide which
 * controls are shown, required or editable. Saves are checked for code format, uniqueness,
 * parameter codes and locks. A successful save caches the code under the page id, so later saves
 * on that page count as edits.
 */
package kd.bos.bec.event.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * Listens to its own controls: registerListener wires button clicks, toolbar clicks, grid cell
 * clicks and the business-object lookup back to this instance. Each modal it opens replies through
 * closedCallBack under its own action id.
 */
public class BusinessEventModelPlugin extends AbstractFormPlugin implements ClickListener, CellClickListener, BeforeF7SelectListener {
    /**
     * Type value for hand-defined events: parameter rows are added freely and the entity and
     * operation fields are hidden.
     */
    public static final String CUSTOM = "custom";

    public static final String TYPE = "type";

    /**
     * Key of the parameter entry grid; it is also registered as a click target and as the
     * cell-click source.
     */
    public static final String CONFIG = "config";

    public static final String OPERATION = "operation";

    public static final String ENTITY = "entity";

    //事件定义-编码
    public static final String NUMBER = "number";

    /**
     * Holds the operation key returned by the operation picker; setting it rebuilds the event code
     * and name in propertyChanged.
     */
    public static final String OPERNUMBER = "opernumber";

    public static final String SOURCE = "source";

    /**
     * Type value for events tied to a business object and one of its operations; the code is then
     * entity number, a dot and the operation key.
     */
    public static final String COSMIC = "cosmic";

    // 事件配置
    public static final String CONFIGNAME = "configname";

    public static final String CONFIGNUMBER = "confignumber";

    public static final String CONFIGDESCRIPTION = "configdescription";

    public static final String CONFIGTYPE = "configtype";

    public static final String BTNSAVE = "btn_save";

    public static final String BTNNEW = "btnnew";

    public static final String BTNDEL = "btndel";

    public static final String BTNSELECT = "btnselect";

    public static final String ADVCONTOOLBARAP = "advcontoolbarap";

    public static final String ISTRANSFER = "istransfer";

    public static final String EVT_SUBSCRIPTION = "evt_subscription";

    public static final String DESCRIPTION = "description";

    /**
     * Row flag: true for rows added with the new-row button, false for rows returned by the field
     * picker; the picker callback replaces only the false rows.
     */
    public static final String ISCUSTOM = "iscustom";

    public static final String NAME = "name";

    public static final String EVT_EVENT = "evt_event";

    public static final String ALLTIPSFLEX = "alltipsflex";

    public static final String SHOWTIPS = "showtips";

    public static final String CLOSETIPS = "closetips";

    public static final String TEXTMESSAGE = "textmessage";

    public static final String MESSAGE = "message";

    /**
     * One of three built-in variable names that a parameter code may not reuse.
     */
    public static final String ENTITYNUMBER = "entityNumber";

    /**
     * Code shown to and typed by the user; the stored NUMBER is copied from it for custom events
     * and set alongside it for entity-bound events.
     */
    public static final String NUMBERVIEW = "numberview";

    /**
     * Stored flag for preset events, which save refuses to change.
     */
    public static final String ISPREINSDATA = "ispreinsdata";

    public static final String PASSOPERPARAM = "passoperparam";

    //字母、数字、下划线的组合方式，且必须以字母开头
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";
    /**
     * Display field for the operation name; clicking it opens the operation picker.
     */
    public static final String OPERATIONVIEW = "operationview";


    /**
     * 配置返回值描述
     **/
    public static final String CONFIGDESCRIPTIONSHOW = "configdescriptionshow";

    /**
     * Help text for custom events naming two trigger entry points; both %1$s and %2$s receive a
     * line break so each item starts on its own line.
     */
    String tips = String.format(ResManager.loadKDString("1、微服务接口：EventServiceHelper.triggerEventSubscribe(String eventNumber, String json)；"
            + " %1$s 2、OpenAPI接口：/kapi/app/bec/triggerEvent； %2$s ", "BusinessEventModelPlugin_11", "bos-bec-formplugin"), "\n", "\n");

    /**
     * Sets the window caption from the localized resource before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("事件定义", "BusinessEventModelPlugin_0", "bos-bec-formplugin"));
    }

    /**
     * Retitles the business-object lookup dialog; it fires only for ENTITY, the one control this
     * listener is attached to in registerListener.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("业务对象", "BusinessEventModelPlugin_1", "bos-bec-formplugin"));
    }

    /**
     * Fetches and casts the CONFIG grid and ENTITY field controls, so both must exist on the form
     * with those control types.
     */
    @Override
    public void registerListener(EventObject e) {
        //按钮点击监听事件
        addClickListeners(new String[]{CONFIG, OPERATIONVIEW, OPERATION, BTNNEW, BTNDEL, BTNSELECT, TYPE, SHOWTIPS, CLOSETIPS, NUMBERVIEW});
        //工具栏点击监听事件
        addItemClickListeners(new String[]{ADVCONTOOLBARAP});
        EntryGrid entryGrid = this.getView().getControl(CONFIG);
        entryGrid.addCellClickListener(this);

        BasedataEdit fieldEdit = this.getView().getControl(ENTITY);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Handles the grid toolbar. For entity-bound events nothing runs until a business object is
     * chosen, because the field picker needs its number; custom events skip this check.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        String type = String.valueOf(this.getModel().getValue(TYPE));
        if (getModel().getValue(ENTITY) == null && COSMIC.equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。", "BusinessEventModelPlugin_2", "bos-bec-formplugin"), 3000);
            return;
        }
        switch (key) {
            case BTNNEW:
                //详情中新增一行
                int row = this.getModel().createNewEntryRow(CONFIG);
                this.getModel().setValue(ISCUSTOM, Boolean.TRUE, row);
                break;
            case BTNDEL:
                //删除
                EntryGrid grid = this.getView().getControl(CONFIG);
                // Deletes the rows selected in the grid at the moment of the click.
                int[] delRows = grid.getSelectRows();
                this.getModel().deleteEntryRows(CONFIG, delRows);
                //刷行不可修改
                if (COSMIC.equals(type)) {
                    setRowEnable();
                }
                break;
            case BTNSELECT:
                showConfigFieldPage();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the field picker modal with the chosen entity number and the current rows; its JSON
     * answer returns as eventConfigCallback. It reads ENTITY directly, relying on itemClick's
     * check for entity-bound events.
     */
    private void showConfigFieldPage() {
        DynamicObject entity = (DynamicObject) this.getModel().getValue(ENTITY);
        String entityNumber = entity.getString(NUMBER);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("evt_eventconfigs");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("entitynumber", entityNumber);
        formShowParameter.setCustomParam("configfields", getConfigFields());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eventConfigCallback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds one map per grid row, in row order. Hand-added rows yield an empty map, so the list
     * length equals the row count. Only picked rows carry name (as a string or null), code and
     * transfer flag.
     */
    private List<Map<String, Object>> getConfigFields() {
        List<Map<String, Object>> configFields = new ArrayList<>();
        DynamicObjectCollection fields = this.getModel().getEntryEntity(CONFIG);
        for (DynamicObject field : fields) {
            Map<String, Object> map = new HashMap<>();
            if (!field.getBoolean(ISCUSTOM)) {
                map.put(CONFIGNAME, field.get(CONFIGNAME) == null ? null : field.get(CONFIGNAME).toString());
                map.put(CONFIGNUMBER, field.get(CONFIGNUMBER));
                map.put(ISTRANSFER, field.get(ISTRANSFER));
            }
            configFields.add(map);
        }
        return configFields;
    }

    /**
     * Compiles the pattern on each call and uses find(), which matches anywhere; only the ^ and $
     * anchors in the pattern make it a whole-value test.
     */
    public boolean matchPattern(String patternStr, String value) {
        Pattern pattern =
                Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    /**
     * Validates Save only. Each failing check shows a tip, cancels and returns, so a later check
     * runs only after earlier ones pass. The order is code format, uniqueness and subscription
     * lock, parameter code format, clash with built-in names, then the preset lock.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // A cached value means this page already saved once (afterDoOperation stores it), so
            // the save is treated as an edit even when the show parameter has no pk.
            String number = getPageCache().get(getView().getPageId());
            String evtNumber = (String) this.getModel().getValue(NUMBERVIEW);
            // Before the first save, falls back to the model's stored code; for custom events it
            // is copied from NUMBERVIEW in propertyChanged.
            if (WfUtils.isEmpty(number)) {
                number = (String) this.getModel().getValue(NUMBER);
            }
            // A null view code fails too, as does e.g. "1abc" or "a-b"; "order.audit" passes
            // because the pattern also allows dots.
            if (evtNumber == null || !this.matchPattern(PROCESS_NUMBER_REGULAR, evtNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("“编码”请使用字母、数字、下划线的组合方式，且必须以字母开头。", "BusinessEventModelPlugin_5", "bos-bec-formplugin"), 3000);
                args.setCancel(Boolean.TRUE);
                return;
            }
            // Primary key the form was opened with; null when opened to create or copy.
            Object pk = getPKID(this.getView());
            //判断编码唯一
            //true：编码重复,需要校验：编辑自己
            if (WfUtils.isNotEmpty(number)) {
                // Same page cache entry as number's first source, used here to tell a page that
                // saved once from a new one.
                String savedNumber = getPageCache().get(getView().getPageId());
                QFilter numberViewFilter = new QFilter(NUMBERVIEW, "=", evtNumber);
                boolean isExist = QueryServiceHelper.exists(EVT_EVENT, new QFilter[]{numberViewFilter});
                // Fetched besides the exists check so the owning row's id can be compared with pk.
                DynamicObject queryOne = QueryServiceHelper.queryOne(EVT_EVENT, "ID", new QFilter[]{numberViewFilter});
                // 1.增加,复制时:number已存在
                // 2.编辑时:指定Id不同的number已存在
                if ((isExist && pk == null && WfUtils.isEmpty(savedNumber)) || (pk != null && isExist && !pk.toString().equals(queryOne.get("id").toString()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("事件编码已存在。", "BusinessEventModelPlugin_14", "bos-bec-formplugin"), 3000);
                    args.setCancel(Boolean.TRUE);
                    return;
                }

                // 查询编码number数据是否存在
                QFilter numberFilter = new QFilter(NUMBER, "=", number);
                // Looks up by the stored code, so this finds the definition being saved if it
                // already exists in the database.
                DynamicObject queryEvent = BusinessDataServiceHelper.loadSingle(EVT_EVENT, "id", new QFilter[]{numberFilter});
                if (queryEvent != null) {
                    //新建、复制状态，如果找到数据，提示不可重复新建
                    if (pk == null && WfUtils.isEmpty(savedNumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("事件定义已存在。", "BusinessEventModelPlugin_4", "bos-bec-formplugin"));
                        args.setCancel(Boolean.TRUE);
                        return;
                    }
                    // 编辑状态下，判断订阅表是否已有-存在：已订阅、不能修改
                    QFilter eventFilter = new QFilter("event", "=", queryEvent.getPkValue());
                    boolean isSub = QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{eventFilter});
                    if (isSub) {
                        showExistSubscription();
                        args.setCancel(Boolean.TRUE);
                        return;
                    }
                }
            }

            // Every parameter row needs a code matching the same pattern as the event code; the
            // first bad row stops the save after its code is added to the list.
            int count = this.getModel().getEntryRowCount(CONFIG);
            //校验配置字段编码是否与内置变量同名
            HashSet<String> innerParameters = new HashSet<String>();
            innerParameters.add("businesskey");
            innerParameters.add("appId");
            innerParameters.add(ENTITYNUMBER);

            List<String> eventParameters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String configNumber = (String) this.getModel().getValue(CONFIGNUMBER, i);
                eventParameters.add(configNumber);
                if (configNumber == null || !this.matchPattern(PROCESS_NUMBER_REGULAR, configNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“编码”请使用字母、数字、下划线的组合方式，且必须以字母开头。", "BusinessEventModelPlugin_13", "bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            // 取交集
            List<String> intersection = new ArrayList<>(count);
            for (String eventParameter : eventParameters) {
                if (innerParameters.contains(eventParameter) == Boolean.TRUE.booleanValue()) {
                    intersection.add(eventParameter);
                }
            }
            if (!intersection.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为内置变量，不能作为事件参数的编码。", "BusinessEventModelPlugin_10", "bos-bec-formplugin"),
                        WfUtils.listToString(intersection, ",")), 3000);
                args.setCancel(Boolean.TRUE);
                return;
            }

            // Only for a record opened by pk: reloads its preset flag from the database and
            // refuses the save when it is true.
            if (null != pk && (Boolean) BusinessDataServiceHelper.loadSingle(pk, EVT_EVENT, ISPREINSDATA).get(ISPREINSDATA)) {
                this.getView().showTipNotification(ResManager.loadKDString("预置事件不能修改。", "BusinessEventModelPlugin_15", "bos-bec-formplugin"));
                args.setCancel(Boolean.TRUE);
                return;
            }

        }
    }

    /**
     * Shared tip, used both when a save is refused and when a subscribed event is opened outside
     * the subscription page.
     */
    private void showExistSubscription() {
        this.getView().showTipNotification(ResManager.loadKDString("已订阅事件不能修改。", "BusinessEventModelPlugin_3", "bos-bec-formplugin"));
    }

    /**
     * After a successful save, the success toast goes to the parent view. The code is cached under
     * this page id so the next save is treated as an edit. The subscription and event cache
     * entries for that code are then removed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "BusinessEventModelPlugin_16", "bos-bec-formplugin"), 3000);
            getPageCache().put(getView().getPageId(), String.valueOf(getModel().getValue(NUMBER)));
            List<String> eventNumList = new ArrayList<>();
            eventNumList.add(String.valueOf(getModel().getValue(NUMBER)));
            EvtCacheHelper.removeCacheSubscriptionMap(eventNumList);
            EvtCacheHelper.removeCacheEventMap(eventNumList);
        }
    }

    /**
     * Starting layout for a blank form: the help panel is hidden, and for entity-bound events the
     * manual new-row button too.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, ALLTIPSFLEX);
        String type = (String) this.getModel().getValue(TYPE);
        if (COSMIC.equals(type)) {
            this.getView().setVisible(Boolean.FALSE, BTNNEW);
        }
    }

    /**
     * Both operation fields open the same operation picker, limited to the chosen entity's
     * operations, and its reply returns as operationCallBack; the two tip buttons show or hide the
     * help panel.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        if (OPERATIONVIEW.equals(key) || OPERATION.equals(key)) {
            if (this.getModel().getValue(ENTITY) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。", "BusinessEventModelPlugin_2", "bos-bec-formplugin"), 3000);
                return;
            }
            // Current operation key, passed as selectValues to the picker.
            String originalOperationNumber = (String) this.getModel().getValue(OPERNUMBER);
            DynamicObject entity = (DynamicObject) this.getModel().getValue(ENTITY);
            String formKey = entity.getString(NUMBER);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, "operationCallBack"));
            parameter.setFormId("wf_formoperation");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
            parameter.setCustomParam("onlyEntityOperation", Boolean.TRUE);
            parameter.setCustomParam("selectValues", originalOperationNumber);
            // Entity number is passed nested as context, then nodeProperties, then formKey.
            Map<String, Object> context = new HashMap<>();
            Map<String, Object> nodeProperties = new HashMap<>();
            nodeProperties.put("formKey", formKey);
            context.put("nodeProperties", nodeProperties);
            parameter.setCustomParam("context", context);
            this.getView().showForm(parameter);
        } else if (SHOWTIPS.equals(key)) {
            showDetailsControl(Boolean.TRUE, view);
        } else if (CLOSETIPS.equals(key)) {
            showDetailsControl(Boolean.FALSE, view);
        }
    }


    /**
     * Dispatches by action id to the three modals this plugin opens: field picker, operation
     * picker and parameter property dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        if ("eventConfigCallback".equals(callBackID)) {
            // The field picker returns a JSON array string; a null or empty string leaves the grid
            // untouched.
            String returnData = (String) event.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                DynamicObjectCollection fields = this.getModel().getEntryEntity(CONFIG);
                List<Integer> delList = new ArrayList<>();
                List<String> cfgNumberList = new ArrayList<>();
                // Splits rows: hand-added rows are kept and their codes remembered, while picked
                // rows are queued for removal, so the new answer replaces the earlier picked set.
                for (int i = 0; i < fields.size(); i++) {
                    DynamicObject field = fields.get(i);
                    if (field.getBoolean(ISCUSTOM)) {
                        cfgNumberList.add(field.getString(CONFIGNUMBER));
                    } else {
                        delList.add(i);
                    }
                }
                // deleteEntryRows takes an int array, so the collected indexes (ascending) are
                // copied into one.
                int[] del = new int[delList.size()];
                for (int i = 0; i < delList.size(); i++) {
                    del[i] = delList.get(i);
                }
                this.getModel().deleteEntryRows(CONFIG, del);

                // New rows are appended after the kept rows, starting at the count left after
                // deletion; e.g. 2 kept rows put the first new row at index 2, then 3.
                int row = this.getModel().getEntryRowCount(CONFIG);
                JSONArray array = JSONArray.parseArray(returnData);
                int size = array.size();
                List<String> falseList = new ArrayList<>();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String cfgNumber = String.valueOf(obj.get("propertynumber"));
                        // A picked field whose code equals a hand-added row's code is skipped and
                        // reported instead of added.
                        if (cfgNumberList.contains(cfgNumber)) {
                            falseList.add(cfgNumber);
                        } else {
                            // One row is created per accepted item and filled by index; row only
                            // advances for accepted items, so skipped items leave no gaps.
                            this.getModel().batchCreateNewEntryRow(CONFIG, 1);
                            this.getModel().setValue(CONFIGNAME, obj.get("propertyname"), row);
                            this.getModel().setValue(CONFIGNUMBER, obj.get("propertynumber"), row);
                            this.getModel().setValue(CONFIGDESCRIPTION, obj.get("description"), row);
                            // The display column gets the plain string form, while
                            // CONFIGDESCRIPTION keeps the returned value as is.
                            this.getModel().setValue(CONFIGDESCRIPTIONSHOW, obj.get("description") == null ? null : obj.get("description").toString(), row);
                            this.getModel().setValue(CONFIGTYPE, obj.get("propertytype"), row);
                            this.getModel().setValue(ISCUSTOM, Boolean.FALSE, row);
                            this.getModel().setValue(ISTRANSFER, obj.get(ISTRANSFER), row);
                            row++;
                        }
                    }
                }

                if (!falseList.isEmpty()) {
                    // Message is the localized failure-count prefix, the skipped codes each
                    // followed by 、, then the "already exists" suffix; e.g. codes a and b with
                    // count 2 give prefix, "a、b", suffix.
                    StringBuilder errorMsg = new StringBuilder();
                    errorMsg.append(String.format(ResManager.loadKDString("失败%d条:编码", "BusinessEventModelPlugin_7", "bos-bec-formplugin"),
                            falseList.size()));
                    for (String cfgNumber : falseList) {
                        errorMsg.append(cfgNumber);
                        errorMsg.append('、');
                    }
                    // falseList is non-empty here, so at least one 、 exists to strip from the end.
                    errorMsg.deleteCharAt(errorMsg.length() - 1);
                    errorMsg.append(ResManager.loadKDString("已存在", "BusinessEventModelPlugin_9", "bos-bec-formplugin"));
                    this.getView().showTipNotification(errorMsg.toString());
                }
            }
        } else if ("operationCallBack".equals(callBackID)) {
            // Operation picker returns a map with name and number; null when it closes without a
            // choice.
            Object returnData = event.getReturnData();
            if (returnData != null) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                // OPERATIONVIEW is set before OPERNUMBER because the OPERNUMBER change in
                // propertyChanged builds the event name from the display value.
                this.getModel().setValue(OPERATIONVIEW, data.get(NAME));
                this.getModel().setValue(OPERNUMBER, data.get(NUMBER));
                String operationCode = (String) data.get(NUMBER);
                DynamicObject eventEntity = (DynamicObject) this.getModel().getValue(ENTITY);
                //通过操作的key获取name值
                if (WfUtils.isEmpty(operationCode)) {
                    return;
                }
                // 1.通过实体编码获取form的id
                MetadataReader reader = new MetadataReader();
                String formId = reader.loadIdByNumber(eventEntity.getString(NUMBER), MetaCategory.Form);
                // 2.通过Id获取form的信息
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
                // 3.通过form信息获取实体元数据对象
                String entityId = formMetadata.getEntityId();
                EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                // 4.通过操作获取操作名称
                List<Operation> operations = metadata.getRootEntity().getOperations();
                if (operations == null) {
                    return;
                }
                // Stores the name of the first operation whose key equals the picked key; if none
                // matches, OPERATION keeps its prior value.
                for (Operation operation : operations) {
                    String key = operation.getKey();
                    if (key != null && key.equals(operationCode) && operation.getName() != null) {
                        this.getModel().setValue(OPERATION, operation.getName());
                        return;
                    }
                }
            }
        } else if ("addneweventConfigCallback".equals(callBackID)) {
            // The property dialog returns a JSON object; its localized description map, when
            // present, becomes a LocaleString for the stored column and its string form for the
            // display column.
            JSONObject returnData = (JSONObject) event.getReturnData();
            if (returnData == null) {
                return;
            }
            Map<String, String> description = (Map<String, String>) returnData.get("description");
            if (description != null) {
                LocaleString des = LocaleString.fromMap(description);
                this.getModel().setValue(CONFIGDESCRIPTION, des);
                this.getModel().setValue(CONFIGDESCRIPTIONSHOW, des.toString());
            }
            // Stores the whole returned object as the type, with description replaced by the
            // display string, which is the previous display value when no description came back.
            returnData.put("description", this.getModel().getValue(CONFIGDESCRIPTIONSHOW));
            this.getModel().setValue(CONFIGTYPE, returnData);
        }
    }

    /**
     * After binding, sets the same client column property on both description columns and applies
     * the type-specific layout. For stored records it then applies the subscription, entry-page
     * and preset locks and rebuilds each row's display description.
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // Client-side column editor call on both description columns; a click on the display
        // column opens the property dialog through cellClick.
        clientViewProxy.invokeControlMethod(CONFIG, "setColEditorProp",
                new Object[]{CONFIGDESCRIPTION, "sx", false});

        clientViewProxy.invokeControlMethod(CONFIG, "setColEditorProp",
                new Object[]{CONFIGDESCRIPTIONSHOW, "sx", false});

        //如果是平台型事件，编码不能编辑，将编码字段置灰且订阅来源没有勾选
        String type = String.valueOf(this.getModel().getValue(TYPE));
        if (COSMIC.equals(type)) {
            // 编码不可编辑,
            // 默认潜入式是“订阅源系统”不能修改
            this.getView().setEnable(Boolean.valueOf(false), new String[]{NUMBER});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{SOURCE});
            this.getView().setVisible(Boolean.TRUE, new String[]{ENTITY});
            this.getView().setVisible(Boolean.TRUE, new String[]{SOURCE});
            this.getView().setVisible(Boolean.TRUE, new String[]{OPERATIONVIEW});
            this.getView().setVisible(Boolean.TRUE, new String[]{BTNSELECT});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTNNEW});
            this.getView().setVisible(Boolean.FALSE, new String[]{ALLTIPSFLEX});
            //设置必填
            FieldEdit entityField = getControl(ENTITY);
            entityField.setMustInput(Boolean.TRUE);
            FieldEdit operationField = getControl(OPERATIONVIEW);
            operationField.setMustInput(Boolean.TRUE);
            //行上的事件编码是禁用的
            setRowEnable();
            // For entity-bound events, the stored localized operation name is copied into the
            // display field when present.
            ILocaleString operName = (ILocaleString) this.getModel().getValue(OPERATION);
            if (!WfUtils.isEmpty(operName)) {
                this.getModel().setValue(OPERATIONVIEW, operName);
            }

        } else {
            if (CUSTOM.equals(type)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{ENTITY});
                this.getView().setVisible(Boolean.FALSE, new String[]{OPERATIONVIEW});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTNSELECT});
                this.getModel().setValue(TEXTMESSAGE, tips);
                this.getModel().setValue(MESSAGE, ResManager.loadKDString("详细信息请参考社区文章。", "BusinessEventModelPlugin_12", "bos-bec-formplugin"));
                showDetailsControl(Boolean.TRUE, view);
                //重置页面脏标签
                this.getModel().setDataChanged(false);
                //取消必填
                FieldEdit entityField = getControl(ENTITY);
                entityField.setMustInput(Boolean.FALSE);
                FieldEdit operationField = getControl(OPERATIONVIEW);
                operationField.setMustInput(Boolean.FALSE);

            }
        }

        //已订阅事件不能修改
        Object id = getPKID(this.getView());
        if (id != null) {
            Long idLong = Long.valueOf(id.toString());
            QFilter qFilter = new QFilter("event", "=", idLong);
            // 不是从“订阅事件”页面打开时，需要加提示
            String parentID = this.getView().getParentView().getPageId();
            // 已订阅、预置全部置灰
            boolean show = true;
            // Subscribed events have every editable control and the grid disabled; the tip is
            // skipped when the parent page id contains the subscription form key.
            if (QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{qFilter})) {
                if (!parentID.contains(EVT_SUBSCRIPTION)) {
                    showExistSubscription();
                }
                show = false;
                getView().setEnable(Boolean.valueOf(false), new String[]{TYPE, ENTITY, OPERATIONVIEW, NUMBER, NAME, DESCRIPTION, BTNNEW, BTNDEL, BTNSELECT, BTNSAVE, CONFIG, NUMBERVIEW, SOURCE, PASSOPERPARAM});
            }
            //其他入口打开，禁用入口定义和配置字段
            if (!parentID.contains("0P2GD")) {
                getView().setEnable(Boolean.valueOf(false), new String[]{TYPE, ENTITY, OPERATIONVIEW, NUMBER, NAME, DESCRIPTION, BTNNEW, BTNDEL, BTNSELECT, BTNSAVE, BTNSELECT, BTNNEW, BTNDEL});
            }
            // The preset check runs only when the event is not subscribed, so a subscribed preset
            // shows one tip, not two.
            if (show && PluginUtil.judgePreinsData(EVT_EVENT, idLong)) {
                this.getView().showTipNotification(ResManager.loadKDString("预置事件不能修改。", "BusinessEventModelPlugin_15", "bos-bec-formplugin"));
                getView().setEnable(Boolean.valueOf(false), new String[]{TYPE, ENTITY, OPERATIONVIEW, NAME, DESCRIPTION, BTNNEW, BTNDEL, BTNSELECT, BTNSAVE, CONFIG, NUMBER, NUMBERVIEW, SOURCE, PASSOPERPARAM});
            }

            // Rebuilds each row's display description from its stored type JSON.
            DynamicObjectCollection fields = this.getModel().getEntryEntity(CONFIG);
            int size = fields == null ? 0 : fields.size();
            for (int i = 0; i < size; i++) {
                StringBuilder description = new StringBuilder();
                DynamicObject obj = fields.get(i);
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue) obj.get(CONFIGNAME);
                // A name holding exactly one locale value is replaced by its default item.
                if (ormLocaleValue != null && ormLocaleValue.size() == 1) {
                    this.getModel().setValue(CONFIGNAME, ormLocaleValue.getDefaultItem(), i);
                }
                String configType = (String) obj.get(CONFIGTYPE);
                // CONFIGTYPE holds JSON. A known type key gives "result type is X", and an unknown
                // key copies the stored description. A row with no parsed map or no type keeps its
                // display value.
                Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(configType, Map.class);
                if (map != null) {

                    String typeDetail = map.get("type");
                    if (WfUtils.isEmpty(typeDetail)) {
                        continue;
                    }
                    String descriptionCopy = getReturnType(typeDetail, description);
                    if (descriptionCopy == null) {
                        this.getModel().setValue(CONFIGDESCRIPTIONSHOW, this.getModel().getValue(CONFIGDESCRIPTION, i), i);
                    } else {
                        this.getModel().setValue(CONFIGDESCRIPTIONSHOW, String.format(ResManager.loadKDString("返回结果类型为：%s。", "BusinessEventConfigPlugin_1", "bos-bec-formplugin"), descriptionCopy), i);
                    }
                }
            }
        }

    }

    /**
     * 获取字段返回类型
     */
    private static String getReturnType(String type, StringBuilder description) {
        switch (type) {
            case "number":
                description.append(ResManager.loadKDString("数字", "BusinessEventConfigPlugin_6", "bos-bec-formplugin"));
                return description.toString();
            case "String":
                description.append(ResManager.loadKDString("字符串", "BusinessEventConfigPlugin_7", "bos-bec-formplugin"));
                return description.toString();
            case "enum":
                description.append(ResManager.loadKDString("枚举", "BusinessEventConfigPlugin_8", "bos-bec-formplugin"));
                return description.toString();
            case "boolean":
                description.append(ResManager.loadKDString("布尔", "BusinessEventConfigPlugin_5", "bos-bec-formplugin"));
                return description.toString();
            case "DynamicObject":
                description.append(ResManager.loadKDString("实体", "BusinessEventConfigPlugin_2", "bos-bec-formplugin"));
                return description.toString();
            case "date":
                description.append(ResManager.loadKDString("日期", "BusinessEventConfigPlugin_9", "bos-bec-formplugin"));
                return description.toString();
            default:
                return null;
        }
    }

    /**
     * Disables only the code cell of each row present now; rows added later stay editable until it
     * runs again.
     */
    private void setRowEnable() {
        int count = this.getModel().getEntryRowCount(CONFIG);
        for (int i = 0; i < count; i++) {
            this.getView().setEnable(Boolean.valueOf(false), i, CONFIGNUMBER);
        }
    }

    /**
     * Keeps derived fields in step with edits. An operation key or entity change rebuilds code and
     * name, and a type change resets the form. A custom code edit is copied to the stored code,
     * and an edited parameter code is locked again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Row of the first change; only the CONFIGNUMBER case uses it.
        int rowIndex = changeSet[0].getRowIndex();
        IDataEntityProperty property = e.getProperty();
        //变化的字段
        String propName = property.getName();
        //业务对象
        DynamicObject eventEntity = (DynamicObject) this.getModel().getValue(ENTITY);
        String entityNumber = null;
        String entityName = null;
        if (eventEntity != null) {
            //实体编码
            entityNumber = eventEntity.getString(NUMBER);
            //实体名称
            entityName = eventEntity.getLocaleString(NAME).getLocaleValue();
        }
        String type = String.valueOf(this.getModel().getValue(TYPE));

        switch (propName) {
            // 操作编码
            case OPERNUMBER: {
                String operNumber = (String) this.getModel().getValue(OPERNUMBER);
                String operName = (String) this.getModel().getValue(OPERATIONVIEW);
                // Code is entity number, a dot, then operation key; e.g. entity "order" and key
                // "audit" give "order.audit" in both the stored and view fields.
                this.getModel().setValue(NUMBER, entityNumber + "." + operNumber);
                this.getModel().setValue(NUMBERVIEW, entityNumber + "." + operNumber);
                // Name is built the same way from the entity's localized name and the operation
                // display name.
                this.getModel().setValue(NAME, entityName + "." + operName);
                break;
            }
            //业务对象
            case ENTITY: {
                // A new entity invalidates the operation, so all three operation fields are
                // cleared. The code and name prefixes below are set afterwards, so those values
                // are the ones left in place.
                this.getModel().setValue(OPERATIONVIEW, null);
                this.getModel().setValue(OPERATION, null);
                this.getModel().setValue(OPERNUMBER, null);
                if (entityNumber == null) {
                    this.getModel().setValue(NUMBER, null);
                    this.getModel().setValue(NUMBERVIEW, null);
                    this.getModel().setValue(NAME, null);
                    this.getModel().setValue(SOURCE, null);
                    return;
                }
                // Prefix with a trailing dot, e.g. "order.", completed once an operation is
                // picked.
                this.getModel().setValue(NUMBER, entityNumber + ".");
                this.getModel().setValue(NUMBERVIEW, entityNumber + ".");
                this.getModel().setValue(NAME, entityName + ".");
                QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
                // The source application comes from the form metadata row with the same number;
                // SOURCE is left unchanged when none is found.
                DynamicObject dym = BusinessDataServiceHelper.loadSingle("bos_formmeta", "bizappid", new QFilter[]{qFilter});
                if (dym != null) {
                    this.getModel().setValue(SOURCE, dym.get("bizappid"));
                }
                // Picked parameters belong to the previous entity, so every row is dropped.
                this.getModel().deleteEntryData(CONFIG);

                break;
            }
            //入口定义
            case TYPE: {
                // The layout switch and field reset run between beginInit and endInit, and
                // updateView afterwards refreshes the whole view.
                this.getModel().beginInit();
                if (COSMIC.equals(type)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{BTNNEW});
                    this.getView().setVisible(Boolean.TRUE, new String[]{ENTITY});
                    this.getView().setVisible(Boolean.TRUE, new String[]{SOURCE});
                    this.getView().setVisible(Boolean.TRUE, new String[]{OPERATIONVIEW});
                    this.getView().setVisible(Boolean.TRUE, new String[]{BTNSELECT});
                    this.getView().setVisible(Boolean.FALSE, new String[]{ALLTIPSFLEX});
                    //设置必填
                    FieldEdit entityField = getControl(ENTITY);
                    entityField.setMustInput(Boolean.TRUE);
                    FieldEdit operationField = getControl(OPERATIONVIEW);
                    operationField.setMustInput(Boolean.TRUE);
                } else {
                    if (CUSTOM.equals(type)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{BTNNEW});
                        this.getView().setEnable(Boolean.valueOf(true), new String[]{NUMBER});
                        this.getView().setEnable(Boolean.valueOf(true), new String[]{SOURCE});
                        this.getView().setVisible(Boolean.FALSE, new String[]{ENTITY});
                        this.getView().setVisible(Boolean.FALSE, new String[]{OPERATIONVIEW});
                        this.getView().setVisible(Boolean.FALSE, new String[]{BTNSELECT});
                        this.getView().setVisible(Boolean.TRUE, new String[]{ALLTIPSFLEX});
                        this.getView().setVisible(Boolean.FALSE, new String[]{SHOWTIPS});
                        this.getView().setVisible(Boolean.TRUE, new String[]{CLOSETIPS});
                        this.getModel().setValue(TEXTMESSAGE, tips);
                        this.getModel().setValue(MESSAGE, ResManager.loadKDString("详细信息请参考社区文章。", "BusinessEventModelPlugin_12", "bos-bec-formplugin"));
                        //取消必填
                        FieldEdit entityField = getControl(ENTITY);
                        entityField.setMustInput(Boolean.FALSE);
                        FieldEdit operationField = getControl(OPERATIONVIEW);
                        operationField.setMustInput(Boolean.FALSE);
                    }
                }
                //清空原有数据
                this.getModel().setValue(NUMBERVIEW, null);
                this.getModel().setValue(ENTITY, null);
                this.getModel().setValue(SOURCE, null);
                this.getModel().setValue(OPERATION, null);
                this.getModel().setValue(OPERATIONVIEW, null);
                this.getModel().setValue(OPERNUMBER, null);
                this.getModel().setValue(NUMBER, null);
                this.getModel().setValue(NAME, null);
                this.getModel().setValue(DESCRIPTION, null);
                this.getModel().deleteEntryData(CONFIG);
                this.getModel().endInit();
                this.getView().updateView();
                break;
            }

            case NUMBERVIEW: {
                //编码
                String eventType = (String) this.getModel().getValue(TYPE);
                // Only custom events copy the typed code; entity-bound events set both fields in
                // the OPERNUMBER case.
                if (CUSTOM.equals(eventType)) {
                    this.getModel().setValue(NUMBER, this.getModel().getValue(NUMBERVIEW));
                }
                break;
            }

            case CONFIGNUMBER: {
                //修改行上的编码
                if (COSMIC.equals(type)) {
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{CONFIGNUMBER});
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Casts the show parameter to BillShowParameter, so the form must be opened as a bill; returns
     * its pk, null for a new record.
     */
    private static Object getPKID(IFormView view) {
        BillShowParameter baseShowParameter = (BillShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * For entity-bound events, clears the data-changed flag before closing when the change
     * description lacks the full-width comma "，".
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String type = String.valueOf(this.getModel().getValue(TYPE));
        if (COSMIC.equals(type)) {
            // 潜入事件，变更描述不含“，”时置为未修改
            this.getModel().getDataChanged();
            String changeDesc = this.getModel().getChangeDesc();
            if (changeDesc != null) {
                if (!changeDesc.contains("，")) {
                    this.getModel().setDataChanged(Boolean.FALSE);
                }
            }

        }
    }


    /**
     * Only the display description column reacts. It opens the property dialog with the
     * description, type JSON and custom flag read without a row index. The reply comes back as
     * addneweventConfigCallback.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        //点击返回值描述列，打开配置属性页面
        String fieldKey = evt.getFieldKey();
        if ("configdescriptionshow".equals(fieldKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_config_property");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            Object configtype = this.getModel().getValue(CONFIGTYPE);
            parameter.setCustomParam(CONFIGDESCRIPTION, this.getModel().getValue(CONFIGDESCRIPTION));
            parameter.setCustomParam("configtypejson", configtype);
            parameter.setCustomParam(ISCUSTOM, this.getModel().getValue(ISCUSTOM));
            parameter.setCloseCallBack(new CloseCallBack(this, "addneweventConfigCallback"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }


    /**
     * Shows or hides the help text, message, hyperlink and close button together, with the show
     * button in the opposite state; e.g. true shows the panel and hides showtips.
     */
    public static void showDetailsControl(Boolean isShow, IFormView view) {
        view.setVisible(isShow, new String[]{TEXTMESSAGE, MESSAGE, "hyperlink", CLOSETIPS});
        view.setVisible(!isShow, new String[]{SHOWTIPS});
    }
}
