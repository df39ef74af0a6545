/*
 * Edits the settings of an event-service plugin. The caller's "config" JSON custom parameter fills
 * the class, type and script id fields. When the stored class value is itself a JSON object
 * opening with {"appid":, it is split into an application number, a class name and, optionally, an
 * operation-parameter configuration. The "passoperparam" custom parameter decides whether the
 * operation-parameter field is shown at all. Clicking that field opens a modal editor whose result
 * comes back through closedCallBack. Picking an application keeps the appid field equal to that
 * application's number.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EvtPluginInConfigPlugin extends AbstractFormPlugin {
    public static final String CLASS = "class";
    public static final String APPID = "appid";
    public static final String APP = "app";
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String EMPTYTIP = "emptytip";
    public static final String ITEM = "item";
    public static final String OPERATEPARAMSCONF = "operateparamsconf";
    public static final String OPERATEPARAMSCONFPLUGIN = "operateparamsconfplugin";
    public static final String EVENTTYPE = "type";


    public static final String PASSOPERPARAM = "passoperparam";
    public static final String SCRIPTID = "scriptid";

    public static final String CONFIG = "config";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    /**
     * Shared by every instance; used only to record a config string that fails to parse.
     */
    private static Log log = LogFactory.getLog(EvtPluginInConfigPlugin.class);

    public EvtPluginInConfigPlugin() {
    }

    /**
     * Only the operation-parameter field gets a click listener, so click() sees no other control.
     */
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{OPERATEPARAMSCONF});
    }

    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> prop = new HashMap();
        Map<String, Object> item = new HashMap();
        // Sets a localized empty-field hint on the class control before any value is loaded.
        item.put("emptytip", new LocaleString(ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法", "EvtPluginConfigPlugin_0", "bos-bec-formplugin", new Object[0])));
        prop.put("item", item);
        this.getView().updateControlMetadata("class", prop);
        // Both custom parameters may be absent: config then stays null and nothing is loaded, and
        // a null passoperparam counts as false further down.
        String config = (String)parameter.getCustomParam("config");
        Boolean passoperparam = (Boolean)parameter.getCustomParam("passoperparam");
        String classInfo = null;
        if (PluginUtil.isNotEmpty(config)) {
            try {
                // Any failure here is swallowed after a warning, including a non-string "value"
                // failing the cast. classInfo then stays null, and the else branch below clears
                // appid and class.
                JSONObject obj = (JSONObject)JSONObject.parse(config);
                classInfo = (String)obj.get("value");
                // The raw value is written first and may be replaced below by the class name
                // parsed out of it.
                this.getModel().setValue("class", obj.get("value"));
                this.getModel().setValue("type", obj.get("type"));
                this.getModel().setValue("scriptid", obj.get("scriptid"));
            } catch (Exception exception) {
                log.warn("config转换成json失败");
            }
        }

        JSONObject obj = null;
        // Only a value shaped like {"appid":"x","class":"a.b.C"} is parsed a second time; a plain
        // name such as "a.b.C" goes to the else branch and stays the class as is.
        if (classInfo != null && classInfo.trim().length() > 0 && classInfo.startsWith("{\"appid\":") && classInfo.endsWith("}")) {
            try {
                obj = (JSONObject)JSONObject.parse(classInfo);
            } catch (Exception ex) {
                // On a parse error obj stays null, so appid and class are both set to null below
                // after the tip has shown for 3000 ms.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("解析类解析错误，请重新设置解析类。原因：%s。", "EvtPluginConfigPlugin_3", "bos-bec-formplugin", new Object[0]), ex), 3000);
            }

            String appid = null;
            Object classObj = null;
            if (obj != null) {
                appid = (String)obj.get("appid");
                classObj = obj.get("class");
                // The nested operation-parameter string is restored only when the caller allows
                // operation parameters and the string is non-empty.
                if (passoperparam != null && passoperparam) {
                    String operateParamsConf = (String)obj.get("operateparamsconf");
                    if (PluginUtil.isNotEmpty(operateParamsConf)) {
                        this.getModel().setValue("operateparamsconf", operateParamsConf);
                    }
                }
            }

            if (PluginUtil.isNotEmpty(appid)) {
                // Looks up the application by number with only its id loaded; if no match is
                // found, appObj is null and the app field is cleared.
                DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appid)});
                this.getModel().setValue("app", appObj);
            }

            // appid is written after app, so it ends as the parsed number even if the app change
            // handler has just derived a different value or null from the lookup.
            this.getModel().setValue("appid", appid);
            this.getModel().setValue("class", classObj);
        } else {
            this.getModel().setValue("appid", null);
            this.getModel().setValue("class", classInfo);
        }

        // With operation parameters off, the field is hidden and any value restored above is
        // wiped, so it cannot leak back to the caller.
        if (passoperparam == null || !passoperparam) {
            this.getView().setVisible(false, new String[]{"operateparamsconf"});
            this.getModel().setValue("operateparamsconf", null);
        }

    }

    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        if ("operateparamsconf".equals(c.getKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, "operateparamsconf"));
            parameter.setFormId("evt_operateparamsconfig");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            // The editor receives the current string plus the "type" parameter this form was
            // opened with, forwarded unchanged.
            parameter.setCustomParam("operateparamsconf", (String)this.getModel().getValue("operateparamsconf"));
            parameter.setCustomParam("type", this.getView().getFormShowParameter().getCustomParam("type"));
            parameter.setCustomParam("operateparamsconfplugin", "operateparamsconfplugin");
            this.getView().showForm(parameter);
        }

    }

    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        if ("operateparamsconf".equals(callBackID)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String returnDataStr = returnData.toString();
                // A null return or the literal "empty" leaves the current value in place; any
                // other result replaces it.
                if (!"empty".equals(returnDataStr)) {
                    this.getModel().setValue("operateparamsconf", returnData.toString());
                }
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("app".equals(propName)) {
            DynamicObject app = (DynamicObject)this.getModel().getValue("app");
            // Clearing the application also clears appid; otherwise appid takes the application's
            // number.
            if (app == null) {
                this.getModel().setValue("appid", null);
            } else {
                this.getModel().setValue("appid", (String)app.get("number"));
            }
        }

    }
}
