/*
 * Backs a dialog for picking a plugin class and its app, opened by several parent forms, which can
 * also hold an operation-parameter configuration. On creation it adjusts visible controls and the
 * class field's hint according to the parent form. It then loads the incoming "class" parameter,
 * which is either a JSON object with appid, class and operation parameters or a bare class name.
 * OK sends confirm()'s JSON back to the parent and closes the dialog. The operation-parameter
 * button opens a modal editor, whose result comes back through closedCallBack, and choosing an app
 * keeps appid in step with the app's number.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EvtPluginConfigPlugin extends AbstractFormPlugin {
    /**
     * Control and field keys used on this dialog; "class" and "operateparamsconf" are also keys in
     * the JSON passed in and returned, and "type" is the custom parameter key forwarded to the
     * editor.
     */
    public static final String CLASS = "class";
    public static final String BTNOK = "btnok";
    public static final String BTNCANCEL = "btncancel";
    public static final String APPID = "appid";
    public static final String APP = "app";
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String EMPTYTIP = "emptytip";
    public static final String ITEM = "item";
    private static final String ISPRESET = "ispreset";
    public static final String OPERATEPARAMSCONF = "operateparamsconf";
    public static final String OPERATEPARAMSCONFPLUGIN = "operateparamsconfplugin";
    public static final String EVENTTYPE = "type";
    private static final String PASSOPERPARAM = "passoperparam";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK, BTNCANCEL, OPERATEPARAMSCONF});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String parentFormId = parameter.getParentFormId();
        // When the participant-plugin form marks the entry as not preset, OK is hidden, so the
        // dialog cannot return a changed config.
        if ("evt_participantplugin".equals(parentFormId) && "false".equals(parameter.getCustomParam(ISPRESET))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
        }
        // For the execute-plugin and bill-link parent forms the panel "flexpanelap1" is hidden.
        if ("evt_executeplugin".equals(parentFormId) || "evt_billlink_config".equals(parentFormId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }
        Map<String, Object> prop = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        // Only the three listed parent forms get a hint on the class field naming the interface
        // and method to implement; other parents keep the default.
        switch (parentFormId) {
            case "evt_executeplugin" -> {
                item.put(EMPTYTIP, new LocaleString(ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法", "EvtPluginConfigPlugin_0", "bos-bec-formplugin")));
                prop.put(ITEM, item);
                this.getView().updateControlMetadata(CLASS, prop);
            }
            case "evt_participantplugin" -> {
                item.put(EMPTYTIP, new LocaleString(ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的calcUserIds方法。", "EvtPluginConfigPlugin_1", "bos-bec-formplugin")));
                prop.put(ITEM, item);
                this.getView().updateControlMetadata(CLASS, prop);
            }
            case "wf_expressionext_edit" -> {
                item.put(EMPTYTIP, new LocaleString(ResManager.loadKDString("实现：kd.bos.workflow.engine.rule.ext.IExtExpressionParse接口", "EvtPluginConfigPlugin_2", "bos-bec-formplugin")));
                prop.put(ITEM, item);
                this.getView().updateControlMetadata(CLASS, prop);
            }
            default -> {
            }
        }

        String config = (String) parameter.getCustomParam(CLASS);  //解析配置可能为json，兼容原string的引用类配置
        JSONObject obj = null;
        boolean configIsEmpty = PluginUtil.isEmpty(config);
        // A value counts as JSON only if it starts with {"appid": and ends with }. Anything else,
        // e.g. "kd.x.MyPlugin", takes the else branch and is used as the class name with no app.
        if (!configIsEmpty && config.startsWith("{\"appid\":") && config.endsWith("}")) {
            try {
                obj = (JSONObject) JSONObject.parse(config);
            } catch (Exception exception) {
                // After a failed parse obj stays null, so the class and appid fields below are set
                // to null rather than left unset.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("解析类解析错误，请重新设置解析类。原因：%s。","EvtPluginConfigPlugin_3","bos-bec-formplugin"),exception),3000);
            }

            String appid = null;
            Object classObj = null;
            if (obj != null) {
                appid = (String) obj.get(APPID);
                classObj = obj.get(CLASS);
            }
            // The app is looked up by its number, which is what the stored appid holds.
            if (PluginUtil.isNotEmpty(appid)) {
                DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter(NUMBER, "=", appid)});
                this.getModel().setValue(APP, appObj);
            }
            // Setting appid after the app means the stored value is what ends up in the field.
            this.getModel().setValue(APPID, appid);
            this.getModel().setValue(CLASS, classObj);
        } else { //解析配置类型为非json格式
            this.getModel().setValue(APPID, null);
            this.getModel().setValue(CLASS, config);
        }

        // The custom parameter is read as a Boolean; when it is absent or false, the
        // operation-parameter button is hidden.
        Boolean passoperparam = (Boolean) parameter.getCustomParam(PASSOPERPARAM);
        if (passoperparam != null && passoperparam) {
            if (!configIsEmpty) {
                // A plain class name or a config that failed to parse has no JSON object, so it
                // has no operation parameters to restore.
                if (obj != null) {
                    String operateParamsConf = (String) obj.get(OPERATEPARAMSCONF);
                    if (operateParamsConf != null) {
                        this.getModel().setValue(OPERATEPARAMSCONF, operateParamsConf);
                    }
                }
            }
        } else {
            this.getView().setVisible(false, new String[]{OPERATEPARAMSCONF});
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (BTNOK.equals(control.getKey())) {
            // The JSON built by confirm() becomes the parent's close-callback return data.
            this.getView().returnDataToParent(this.confirm());
            this.getView().close();
        } else if (OPERATEPARAMSCONF.equals(control.getKey())) {
            FormShowParameter parameter = new FormShowParameter();
            // The action id matches the check in closedCallBack, which is how the editor's result
            // is routed back into this field.
            parameter.setCloseCallBack(new CloseCallBack(this, OPERATEPARAMSCONF));
            parameter.setFormId("evt_operateparamsconfig");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            // The editor receives the current configuration and the event type this dialog was
            // opened with.
            parameter.setCustomParam(OPERATEPARAMSCONF, (String) getModel().getValue(OPERATEPARAMSCONF));
            parameter.setCustomParam(EVENTTYPE, this.getView().getFormShowParameter().getCustomParam(EVENTTYPE));
            parameter.setCustomParam(OPERATEPARAMSCONFPLUGIN, OPERATEPARAMSCONFPLUGIN);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        if(OPERATEPARAMSCONF.equals(callBackID)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String returnDataStr = returnData.toString();
                // "empty" acts as a no-change marker from the editor, so the current configuration
                // is kept.
                if (!"empty".equals(returnDataStr)) {
                    this.getModel().setValue(OPERATEPARAMSCONF, returnData.toString());
                }
            }
        }
    }

    /**
     * Class and appid are always put in the result; the operation-parameter configuration is added
     * only when it is non-empty.
     */
    public JSONObject confirm() {
        JSONObject obj = new JSONObject();
        obj.put(CLASS, this.getModel().getValue(CLASS));
        obj.put(APPID, this.getModel().getValue(APPID));
        if (PluginUtil.isNotEmpty((String) this.getModel().getValue(OPERATEPARAMSCONF))){
            obj.put(OPERATEPARAMSCONF, this.getModel().getValue(OPERATEPARAMSCONF));
        }
        return obj;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Clearing the app clears appid, and choosing one copies its number, so appid stays in
        // step with the app field.
        if (APP.equals(propName)) {
            DynamicObject app = (DynamicObject) this.getModel().getValue(APP);
            if (app == null) {
                this.getModel().setValue(APPID, null);
            } else {
                this.getModel().setValue(APPID, (String) app.get("number"));
            }
        }
    }
}
