/* Stand-in for the host platform class kd.bos.mvc.form.FormView: a form's view built from the form's metadata, with
 * its data model and plug-ins. It fires the plug-ins' events in the platform's order and records what the user would
 * see (notifications, shown forms, visibility, enabled state, returned data, closing). The static and host-side calls
 * (open, home, click, input, f7, answer, ...) play the user and the platform for tests and the example. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static FormView console;

    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final String number;
    protected final JSONObject meta;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected FormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private Object returnedData;
    private boolean closed;
    private boolean activated;
    private boolean loading;

    public FormView(FormShowParameter parameter, FormView parent, String number, JSONObject meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.number = number;
        this.meta = meta;
    }

    // ---- host side: opening forms ----

    /** Opens a form (a list parameter with a billFormId opens that entity's list) under the main console. */
    public static FormView open(FormShowParameter parameter) {
        return console().openChild(parameter);
    }

    /** An app's home page, the parent the user opens the app's forms from: its page id starts with the app id and it
     * holds the tab control _submaintab_. */
    public static FormView home(String appId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_portal_app_home");
        parameter.setPageId(appId + parameter.getPageId());
        FormView home = new FormView(parameter, console(), null, null);
        Control tab = new Control();
        tab.setKey("_submaintab_");
        tab.setView(home);
        home.controls.put(tab.getKey(), tab);
        VIEWS.put(parameter.getPageId(), home);
        return home;
    }

    /** Closes every view, as a new session of the platform starts with none. */
    public static void reset() {
        VIEWS.clear();
        console = null;
    }

    private static FormView console() {
        if (console == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("pc_main_console");
            console = new FormView(parameter, null, null, null);
            VIEWS.put(parameter.getPageId(), console);
        }
        return console;
    }

    /** Opens a child form of this view when the form has metadata; a platform page without it is only recorded.
     * Returns the child view, or null. */
    protected FormView openChild(FormShowParameter p) {
        shownForms.add(p);
        String formNumber = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
            ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        JSONObject formMeta = MetadataFiles.read(formNumber);
        if (formMeta == null) {
            return null;
        }
        // The new page gets its custom params serialized, as the platform passes them: a map (e.g. a locale text)
        // arrives as a JSON object.
        p.getCustomParams().replaceAll((k, v) -> v instanceof Map ? JSON.toJSON(v) : v);
        p.setParentPageId(getPageId());
        p.setParentFormId(parameter.getFormId());
        FormView view = p instanceof ListShowParameter ? new ListView(p, this, formNumber, formMeta)
            : new FormView(p, this, formNumber, formMeta);
        VIEWS.put(p.getPageId(), view);
        if (!view.start()) {
            VIEWS.remove(p.getPageId());
            return null;
        }
        return view;
    }

    /** Creates the model and the plug-ins, and fires the opening events. False when a plug-in cancels the opening. */
    protected boolean start() {
        model = new FormDataModel(EntityMetadataCache.getDataEntityType(number), this::firePropertyChanged);
        createPlugins("plugins");
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            if (preOpen.getCancelMessage() != null && parent != null) {
                parent.showTipNotification(preOpen.getCancelMessage());
            }
            return false;
        }
        fire(p -> p.registerListener(new EventObject(this)));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, number));
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    protected void createPlugins(String kind) {
        JSONArray names = meta.getJSONArray(kind);
        if (names == null) {
            return;
        }
        for (Object name : names) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
    }

    /** Fires an event to every plug-in; a business error a plug-in throws is shown as an error, as the platform does. */
    protected boolean fire(Consumer<IFormPlugin> event) {
        return run(() -> plugins.forEach(event));
    }

    protected boolean run(Runnable action) {
        try {
            action.run();
            return true;
        } catch (KDBizException e) {
            notifications.add("error: " + e.getMessage());
            return false;
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    // ---- host side: what the user does ----

    public void click(String key) {
        Control control = getControl(key);
        run(control::click);
    }

    public void itemClick(String toolbarKey, String itemKey) {
        Control control = getControl(toolbarKey);
        run(() -> control.itemClick(itemKey));
    }

    /** A user edit of a field. */
    public void input(String key, Object value) {
        run(() -> model.setValue(key, value));
    }

    /** A user edit of a field of an entry row: the row gets the focus, then the value is set. */
    public void input(String key, Object value, int row) {
        String entry = model.getEntryKey(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        run(() -> model.setValue(key, value, row));
    }

    public void cellClick(String entryKey, String fieldKey, int row) {
        EntryGrid grid = getControl(entryKey);
        run(() -> grid.cellClick(fieldKey, row));
    }

    /** The user presses F7 on a basedata field: the list parameter of the pick, or null when a plug-in cancels it. */
    public ListShowParameter f7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter[] result = new ListShowParameter[1];
        run(() -> result[0] = edit.f7(model.getField(fieldKey)));
        return result[0];
    }

    /** The user answers a confirm. */
    public void answer(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        run(() -> plugins.stream().filter(p -> p instanceof IConfirmCallBack)
            .forEach(p -> ((IConfirmCallBack) p).confirmCallBack(event)));
    }

    /** A recorded platform page (one without metadata) that this view showed closes with data. */
    public void closeShown(String formId, Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (formId.equals(shown.getFormId())) {
                fireClosedCallBack(shown.getCloseCallBack(), returnData);
                return;
            }
        }
        throw new IllegalStateException(formId + " was not shown");
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object returnData) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        Object target = callBack.getPlugin();
        if (target instanceof IFormPlugin) {
            run(() -> ((IFormPlugin) target).closedCallBack(event));
        } else {
            fire(p -> {
                if (p.getClass().getName().equals(target)) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    // ---- host side: what the user sees ----

    /** Notifications in order, each prefixed "tip: ", "success: ", "error: ", "message: " or "confirm: ". */
    public List<String> notifications() {
        return notifications;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public Map<String, Object> controlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public Object returnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Whether the loading indicator is shown: from showLoading until hideLoading. */
    public boolean isLoading() {
        return loading;
    }

    public boolean isActivated() {
        return activated;
    }

    public List<IFormPlugin> plugins() {
        return plugins;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && key != null && meta != null) {
            control = makeControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private Control makeControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        if (declared != null && declared.containsKey(key)) {
            String kind = declared.getString(key);
            return "FilterGrid".equals(kind) ? new FilterGrid() : "EntryGrid".equals(kind) ? new EntryGrid() : new Control();
        }
        FieldProp prop = model == null ? null : model.getField(key);
        if (prop == null) {
            return null;
        }
        if (prop.isEntry()) {
            return new EntryGrid();
        }
        FieldEdit edit;
        switch (prop.getKind()) {
            case "text": case "textarea": case "muliLangText": edit = new TextEdit(); break;
            case "combo": case "mulcombo": edit = new ComboEdit(); break;
            case "basedata": case "mulbasedata": edit = new BasedataEdit(); break;
            default: edit = new FieldEdit();
        }
        edit.setEntryKey(model.getEntryKey(key));
        return edit;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    /**
     * This is the same lookup as getView here, so the view comes with its plug-ins. The platform
     * gives a view without them.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        // This proxy's calls do nothing, unlike the platform's, which sends them to the client
        // control.
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, methodName, args) -> {
            };
        }
        return null;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        openChild(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /** Closes the view: beforeClosed may cancel; changed data of a form that saves is first asked about; then the
     * parent plug-in hears the close callback with the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        if (model != null && model.getDataChanged() && operationType("save") != null) {
            notifications.add("confirm: 检测到您有更改内容，是否不保存直接退出？");
            return;
        }
        closed = true;
        VIEWS.remove(getPageId());
        if (parent != null) {
            parent.fireClosedCallBack(parameter.getCloseCallBack(), returnedData);
        }
    }

    @Override
    public void activate() {
        activated = true;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    /**
     * The duration is ignored in this stub and the tip is recorded as one without it, while the
     * platform keeps it on screen for that time.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /**
     * The duration is ignored here as well, unlike the platform.
     */
    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    /**
     * The options and the listener are ignored in this stub and the message is only recorded. The
     * plug-ins' confirmCallBack runs only when answer is called, whereas the platform shows a
     * dialog and calls back on the user's choice.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        notifications.add("confirm: " + message);
    }

    /**
     * Only a flag in this stub: the message is ignored and nothing is shown, unlike the platform's
     * loading mask.
     */
    @Override
    public void showLoading(LocaleString message) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /**
     * Empty in this stub, whereas the platform pushes the model's current values to the client
     * page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /**
     * Empty in this stub, whereas the platform sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The metadata type of an operation (save, donothing, ...), or null when the form has no such operation. */
    protected String operationType(String key) {
        JSONObject operations = meta == null ? null : meta.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(key);
        return type == null ? null : type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** Runs an operation: beforeDoOperation (cancellable), the work (save stores the model's data), afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        String type = operationType(operationKey);
        FormOperate operate = FormOperate.of(operationKey, type == null ? operationKey : type);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRowsForOperation());
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(run(() -> {
            if ("save".equals(operate.getType())) {
                validateNumber(model.getDataEntity());
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
                model.setDataChanged(false);
            }
        }));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }

    /** The platform's save of base data refuses a number that another object of the entity has. */
    private static void validateNumber(DynamicObject data) {
        if (data.getDataEntityType() instanceof BasedataEntityType && data.containsProperty("number")) {
            QFilter same = new QFilter("number", "=", data.get("number"));
            for (DynamicObject other : EntityStore.find(data.getDataEntityType().getName(), new QFilter[] {same})) {
                if (!String.valueOf(other.getPkValue()).equals(String.valueOf(data.getPkValue()))) {
                    throw new KDBizException("编码“" + data.get("number") + "”已存在。");
                }
            }
        }
    }
}
