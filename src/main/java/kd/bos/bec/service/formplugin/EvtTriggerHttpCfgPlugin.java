/*
 * Configures an HTTP call for an event trigger and hands the result back to the opening form as
 * JSON. On open, the "config" custom parameter fills the request method, URL, authentication
 * fields, status path and success code, and three entries (head, body, urlentry). Each entry row
 * holds a key, a value and a test value. The OK button checks the required fields, gathers them
 * into a map, returns it to the parent and closes the form. Two kinds of modal dialog are opened
 * from here: one for authentication settings and one for value expressions. Their results come
 * back through closedCallBack, which tells them apart by callback id. propertyChanged keeps the
 * authentication fields' visibility in line with the chosen type and copies literal entry values
 * into their test values.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class EvtTriggerHttpCfgPlugin extends AbstractFormPlugin {

    public static final String CONTROL_REQUESTTYPE = "requesttype";
    public static final String CONTROL_URL = "url";
    public static final String CONTROL_AUTHTYPE = "authtype";
    public static final String CONTROL_AUTHCCONFIG = "authcconfig";
    public static final String CONTROL_TOKENKEY = "tokenkey";
    public static final String CONTROL_TOKENPOSITION = "tokenposition";
    public static final String CONTROL_STATEPATH = "statepath";
    public static final String CONTROL_SUCCESSCODE = "successcode";

    public static final String ENTRY_HEAD = "head";
    public static final String ENTRY_BODY = "body";
    public static final String ENTRY_URL = "urlentry";

    public static final String CONTROL_BTNOK = "btnok";
    public static final String CONTROL_BTNCONNECT = "connect";

    public static final String AUTHTYPE_AUTH = "auth";
    public static final String AUTHTYPE_NOAUTH = "noAuth";
    public static final String AUTHTYPE_CUSTOM = "custom";


    public static final String CONTROL_HEADVALUE = "headvalue";
    public static final String CONTROL_BODYVALUE = "bodyvalue";
    public static final String CONTROL_URLVALUE = "urlvalue";


    public static final String ENTITYNUMBER = "entityNumber";
    public static final String EVENTNUMBER = "eventnumber";
    public static final String CONTROL_HEADTESTVALUE = "headtestvalue";
    public static final String CONTROL_BODYTESTVALUE = "bodytestvalue";
    public static final String CONTROL_URLTESTVALUE = "urltestvalue";

    //值表达式回调标识前缀
    public static final String VALUESTRATKEY = "CCB_";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Three value fields of the entries are registered along with the buttons, so clicking a
        // cell in those columns reaches click().
        this.addClickListeners(new String[]{CONTROL_BTNOK, CONTROL_AUTHCCONFIG, CONTROL_HEADVALUE, CONTROL_BODYVALUE,CONTROL_URLVALUE, CONTROL_BTNCONNECT});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        String config = (String) this.getView().getFormShowParameter().getCustomParam("config");
        // With no config the form keeps its defaults; a present config must parse to a JSON
        // object, or the cast fails.
        if (config != null && !"".equals(config)) {
            JSONObject json = (JSONObject) JSON.parse(config);
            this.getModel().setValue(CONTROL_REQUESTTYPE, json.get(CONTROL_REQUESTTYPE));
            this.getModel().setValue(CONTROL_URL, json.get(CONTROL_URL));
            String authType = (String) json.get(CONTROL_AUTHTYPE);
            // authType is set first so that propertyChanged sets visibility from the final value;
            // its reset of authcconfig to "" comes before the value is loaded below.
            this.getModel().setValue(CONTROL_AUTHTYPE, authType);
            // For noAuth the stored token and auth settings are not loaded at all, so they are
            // dropped on the next OK.
            if (AUTHTYPE_NOAUTH.equals(authType)) {
                this.getView().setVisible(false, new String[]{CONTROL_AUTHCCONFIG});
                this.getView().setVisible(false, new String[]{CONTROL_TOKENKEY});
                this.getView().setVisible(false, new String[]{CONTROL_TOKENPOSITION});
            } else {
                this.getModel().setValue(CONTROL_AUTHCCONFIG, json.get(CONTROL_AUTHCCONFIG));
                this.getModel().setValue(CONTROL_TOKENKEY, json.get(CONTROL_TOKENKEY));
                this.getModel().setValue(CONTROL_TOKENPOSITION, json.get(CONTROL_TOKENPOSITION));
            }
            // getJSONArray yields null for a missing key, and setEntryValue skips null and empty
            // arrays, so an absent entry simply stays empty.
            JSONArray headEntry = json.getJSONArray(ENTRY_HEAD);
            this.setEntryValue(headEntry, ENTRY_HEAD, "headkey", CONTROL_HEADVALUE, CONTROL_HEADTESTVALUE);

            JSONArray bodyEntry = json.getJSONArray(ENTRY_BODY);
            this.setEntryValue(bodyEntry, ENTRY_BODY, "bodykey", CONTROL_BODYVALUE, CONTROL_BODYTESTVALUE);

            JSONArray urlEntry = json.getJSONArray(ENTRY_URL);
            this.setEntryValue(urlEntry, ENTRY_URL, "urlkey", CONTROL_URLVALUE, CONTROL_URLTESTVALUE);


            // Status path and success code are set only when present, so the form's defaults
            // remain otherwise.
            Object statePath = json.get(CONTROL_STATEPATH);
            if (statePath != null) {
                this.getModel().setValue(CONTROL_STATEPATH, statePath);
            }

            Object state = json.get(CONTROL_SUCCESSCODE);
            if (state != null) {
                this.getModel().setValue(CONTROL_SUCCESSCODE, state);
            }


        }
        // The primary key comes from the parent form's record; 0 means an unsaved record, which
        // skips the check. For a saved one, OK is hidden whenever PluginUtil.judgePreinsData
        // returns true for evt_subscription and this id.
        Long pkValue = (Long) this.getView().getParentView().getModel().getDataEntity().getPkValue();
        if (0L != pkValue) {
            this.getView().setVisible(!PluginUtil.judgePreinsData("evt_subscription", pkValue), new String[]{CONTROL_BTNOK});
        }


    }


    /**
     * Rows are filled by index from 0 up to size - 1, which matches only when the entry starts
     * empty, as it does in afterCreateNewData.
     */
    private void setEntryValue(JSONArray data, String entryName, String keyName, String valueName, String testValueName) {
        if (data != null && !data.isEmpty()) {
            IDataModel model = this.getModel();
            model.batchCreateNewEntryRow(entryName, data.size());

            for (int i = 0; i < data.size(); ++i) {
                model.setValue(keyName, data.getJSONObject(i).get(keyName), i);
                model.setValue(valueName, data.getJSONObject(i).get(valueName), i);
                // The test value is written after the value, so the stored test value replaces
                // whatever the value change handler has just copied into it.
                model.setValue(testValueName, data.getJSONObject(i).get(testValueName), i);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONTROL_BTNOK.equals(key)) {
            IDataModel model = this.getModel();
            Map<String, Object> result = new HashMap();
            String url = (String) model.getValue(CONTROL_URL);
            String requestType = (String) model.getValue(CONTROL_REQUESTTYPE);
            // Both method and URL are required; whitespace-only counts as missing, and the form
            // stays open with a tip.
            if (StringUtils.isBlank(url) || StringUtils.isBlank(requestType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写请求方式或URL。", "EvtTriggerHttpCfgPlugin_0", "bos-bec-formplugin", new Object[0]));
                return;
            }

            result.put(CONTROL_REQUESTTYPE, requestType);
            result.put(CONTROL_URL, url);
            String authType = (String) model.getValue(CONTROL_AUTHTYPE);
            result.put(CONTROL_AUTHTYPE, authType);
            // Any type other than noAuth, a null type included, requires token key, token position
            // and auth config. One blank field aborts with a tip and nothing is returned.
            if (!AUTHTYPE_NOAUTH.equals(authType)) {
                String tokenKey = (String) model.getValue(CONTROL_TOKENKEY);
                String tokenPosition = (String) model.getValue(CONTROL_TOKENPOSITION);
                String cfg = (String) model.getValue(CONTROL_AUTHCCONFIG);
                if (StringUtils.isBlank(tokenKey) || StringUtils.isBlank(tokenPosition) || StringUtils.isBlank(cfg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“令牌标识”、“令牌追加位置”或“授权配置”。", "EvtTriggerHttpCfgPlugin_1", "bos-bec-formplugin", new Object[0]));
                    return;
                }

                result.put(CONTROL_AUTHCCONFIG, cfg);
                result.put(CONTROL_TOKENKEY, tokenKey);
                result.put(CONTROL_TOKENPOSITION, tokenPosition);
            }

            String statePath = (String) model.getValue(CONTROL_STATEPATH);
            // The success code goes with the status path and is returned only when a non-blank
            // path exists. A code without a path is dropped.
            if (statePath != null && !"".equals(statePath.trim())) {
                result.put(CONTROL_STATEPATH, statePath);
                result.put(CONTROL_SUCCESSCODE, model.getValue(CONTROL_SUCCESSCODE));
            }

            // Entries with no kept rows are left out of the result entirely rather than sent as
            // empty lists.
            List<Map<String, Object>> requestHead = this.getEntryData(ENTRY_HEAD, "headkey", CONTROL_HEADVALUE, CONTROL_HEADTESTVALUE);
            if (!requestHead.isEmpty()) {
                result.put(ENTRY_HEAD, requestHead);
            }

            List<Map<String, Object>> requestBody = this.getEntryData(ENTRY_BODY, "bodykey", CONTROL_BODYVALUE, CONTROL_BODYTESTVALUE);
            if (!requestBody.isEmpty()) {
                result.put(ENTRY_BODY, requestBody);
            }

            List<Map<String, Object>> requesturl = this.getEntryData(ENTRY_URL, "urlkey", CONTROL_URLVALUE, CONTROL_URLTESTVALUE);
            if (!requesturl.isEmpty()) {
                result.put(ENTRY_URL, requesturl);
            }

            // The map is serialized and parsed back, so the parent receives fastjson objects
            // rather than the entity values held in the map.
            this.getView().returnDataToParent(JSON.parse(SerializationUtils.toJsonString(result)));
            this.getView().close();
        } else if (CONTROL_AUTHCCONFIG.equals(key)) {
            String authType = (String) this.getModel().getValue(CONTROL_AUTHTYPE);
            // The dialog needs an auth type; with none chosen, only a tip is shown.
            if (authType != null && !"".equals(authType)) {
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBER);
                String event = (String) showParameter.getCustomParam(EVENTNUMBER);
                String authcfg = (String) this.getModel().getValue(CONTROL_AUTHCCONFIG);
                Map<String, Object> content = new HashMap();
                content.put(EVENTNUMBER, event);
                content.put("ruleType", "EventConfig");
                content.put(CONTROL_AUTHTYPE, authType);
                content.put(CONTROL_AUTHCCONFIG, authcfg);
                // The entity number is passed only when non-blank; the event number is passed even
                // when null.
                if (entityNumber != null && !"".equals(entityNumber.trim())) {
                    content.put(ENTITYNUMBER, entityNumber);
                }

                FormShowParameter parameter = new FormShowParameter();
                parameter.setCustomParams(content);
                parameter.setCloseCallBack(new CloseCallBack(this, key));
                String formId = "evt_authconfig";
                // The custom type opens the custom-token form; every other type opens the generic
                // auth-config form. Both return through the callback id "authcconfig".
                if (AUTHTYPE_CUSTOM.equals(authType)) {
                    formId = "evt_customtoken";
                }

                parameter.setFormId(formId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“授权方式”。", "EvtTriggerHttpCfgPlugin_2", "bos-bec-formplugin", new Object[0]), 3000);
            }
        } else if (CONTROL_BODYVALUE.equals(key) || CONTROL_HEADVALUE.equals(key) || CONTROL_URLVALUE.equals(key)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> content = new HashMap();
            String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBER);
            String event = (String) showParameter.getCustomParam(EVENTNUMBER);
            content.put(EVENTNUMBER, event);
            content.put("ruleType", "EventConfig");
            if (entityNumber != null && !"".equals(entityNumber.trim())) {
                content.put(ENTITYNUMBER, entityNumber);
            }

            // The click source is a text field inside an entry grid; the row edited is the first
            // selected row of that grid.
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            AbstractGrid grid = (AbstractGrid) this.getControl(entryKey);
            int[] selectRow = grid.getEntryState().getSelectedRows();
            String fieldKey = source.getFieldKey();
            String closedCallBackKey = String.format("%s.%s.%s", "CCB_", fieldKey, selectRow[0]);
            String value = (String) this.getModel().getValue(fieldKey, selectRow[0]);
            String expression = "";
            // Only a value wrapped as ${...} counts as an expression; a literal is replaced by an
            // empty expression. For example, "${bill.no}" gives "bill.no" and "abc" gives "".
            if (value != null && (!value.startsWith("${") || !value.endsWith("}"))) {
                value = null;
            }

            if (value != null) {
                expression = String.valueOf(value);
            }

            if (expression.startsWith("${") && expression.endsWith("}")) {
                expression = expression.substring(2, expression.length() - 1);
            }

            content.put("expression", expression);
            parameter.setCustomParams(content);
            // The field and row are encoded in the callback id so closedCallBack knows where to
            // write the result without relying on the selection at that time.
            parameter.setCloseCallBack(new CloseCallBack(this, closedCallBackKey));
            parameter.setFormId("wf_valueexpression");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }

    }


    /**
     * Reads rows through the grid's model and keeps those with a non-empty key and a non-null
     * value. For example, rows (k1, v1, t1), ("", v2, t2) and (k3, null, t3) give one map, {k1,
     * v1, t1}. The test value is copied even when null.
     */
    private List<Map<String, Object>> getEntryData(String entryName, String keyName, String valueName, String testValueName) {
        AbstractGrid grid = (AbstractGrid) this.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        List<Map<String, Object>> result = new ArrayList(col.size());
        Iterator iterator = col.iterator();

        while (iterator.hasNext()) {
            DynamicObject row = (DynamicObject) iterator.next();
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            if (keyResult != null && !"".equals(keyResult) && valueResult != null) {
                Map<String, Object> map = new HashMap();
                map.put(keyName, keyResult);
                map.put(valueName, valueResult);
                map.put(testValueName, testValue);
                result.add(map);
            }
        }

        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (CONTROL_AUTHTYPE.equals(propertyName)) {
            String authType = (String) this.getModel().getValue(CONTROL_AUTHTYPE);
            if (AUTHTYPE_NOAUTH.equals(authType)) {
                this.getView().setVisible(false, new String[]{CONTROL_AUTHCCONFIG});
                this.getView().setVisible(false, new String[]{CONTROL_TOKENKEY});
                this.getView().setVisible(false, new String[]{CONTROL_TOKENPOSITION});
                // noAuth hides and empties all three authentication fields.
                this.getModel().setValue(CONTROL_AUTHCCONFIG, "");
                this.getModel().setValue(CONTROL_TOKENKEY, "");
                this.getModel().setValue(CONTROL_TOKENPOSITION, "");
            } else {
                this.getView().setVisible(true, new String[]{CONTROL_AUTHCCONFIG});
                this.getView().setVisible(true, new String[]{CONTROL_TOKENKEY});
                this.getView().setVisible(true, new String[]{CONTROL_TOKENPOSITION});
                // Any other type, null included, shows the fields but clears only the auth config.
                // The token key and position keep their values, since the saved auth config
                // belongs to the type just replaced.
                this.getModel().setValue(CONTROL_AUTHCCONFIG, "");
            }
        } else if (CONTROL_URLVALUE.equals(propertyName) || CONTROL_HEADVALUE.equals(propertyName) || CONTROL_BODYVALUE.equals(propertyName)) {
            // Reads and writes the row that changed, which need not be the entry's focus row.
            int row = e.getChangeSet()[0].getRowIndex();
            String val = (String) this.getModel().getValue(propertyName, row);
            // Head values are the default case; the URL and body value fields map to their own
            // test-value fields.
            String targetControl = "headtestvalue";
            if (CONTROL_URLVALUE.equals(propertyName)) {
                targetControl = "urltestvalue";
            } else if (CONTROL_BODYVALUE.equals(propertyName)) {
                targetControl = "bodytestvalue";
            }

            if (val != null && !"".equals(val.trim())) {
                // A literal value is copied into the test value. A ${...} expression leaves the
                // test value as it was, and a blank value clears it.
                if (!val.startsWith("${")) {
                    this.getModel().setValue(targetControl, val, row);
                }
            } else {
                this.getModel().setValue(targetControl, "", row);
            }
        }

    }

    //带前缀的回调标识中含字段标识和行号，据此回填表达式
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if (key.startsWith(VALUESTRATKEY)) {
            Map<String, Object> returnData = (Map) evt.getReturnData();
            if (returnData != null) {
                // An id such as "CCB_.headvalue.2" splits into prefix, field key "headvalue" and
                // row 2.
                String[] cbkeys = key.split("\\.");
                String fieldKey = cbkeys[1];
                int row = Integer.parseInt(cbkeys[2]);
                // The chosen expression is wrapped again; e.g. "bill.no" becomes "${bill.no}".
                // Because it starts with ${, propertyChanged leaves that row's test value
                // untouched.
                String value = String.format("${%s}", returnData.get("expression"));
                this.getModel().setValue(fieldKey, value, row);
            }
        } else if (CONTROL_AUTHCCONFIG.equals(key)) {
            Map<String, Object> returnData = (Map) evt.getReturnData();
            if (returnData != null) {
                // The dialog's map is stored as a JSON string, which is what click() sends back to
                // the auth dialog on the next open.
                this.getModel().setValue(CONTROL_AUTHCCONFIG, SerializationUtils.toJsonString(returnData));
            }
        }

    }

    /**
     * True for null or for text that is empty after trimming, e.g. "  "; any other value, 0
     * included, is not empty.
     */
    public boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }
}
