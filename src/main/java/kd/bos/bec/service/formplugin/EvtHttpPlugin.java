/*
 * Runs a test HTTP call from the trigger configuration form when the "connect" control is clicked,
 * and reports the outcome as a notification. The request's header, body and query parameters come
 * from three grid entries on the form, each row sending its test value. Unless the auth type is
 * "noAuth", a token is first fetched by POSTing to the token URL in the stored auth config. The
 * token is then placed in the header, the body or the URL. The response is walked along a dotted
 * state path, and the value found is compared with the configured success code; the steps are
 * collected into a debug log entry.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.HttpClientUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.exception.ExceptionUtils;

public class EvtHttpPlugin extends EvtTriggerHttpCfgPlugin {

    /**
     * Model field keys and auth-config map keys shared by the request form and the token lookup;
     * "cipher" is the grant type for which no client secret is sent.
     */
    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CIPHER = "cipher";
    public static final String CERTIFICATION_CLIENT = "client_credentials";
    public static final String TOKENURL = "tokenurl";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String TOKENPATH = "tokenpath";
    public static final String TOKENKEY = "tokenkey";
    public static final String URL = "url";
    public static final String HEAD = "head";
    public static final String BODY = "body";

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Only "connect" is handled here; every other click goes to the parent plugin so its controls
     * keep working.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("connect".equals(key)) {
            tryTrigger();
        } else {
            super.click(evt);
        }
    }

    /**
     * Every early return and every exception happens inside the try, so the finally block always
     * logs whatever trace sb has collected up to that point.
     */
    public void tryTrigger() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(ResManager.loadKDString("开始执行调用http服务：","BusinessSubscriptionModelPlugin_17","bos-bec-formplugin"));
            IDataModel model = this.getModel();
            String requestType = (String) model.getValue("requesttype");
            String url = (String) model.getValue(URL);
            String authType = (String) model.getValue("authtype");

            Map<String, Object> tmp = getMapData(HEAD, "headkey", "headvalue", "headtestvalue");
            // Content-Type is put before the grid rows are copied in, so a header row keyed
            // "Content-Type" replaces the JSON default.
            Map<String, String> header = new HashMap<String, String>(tmp.size());
            header.put("Content-Type", "application/json");
            for (Map.Entry<String, Object> entry : tmp.entrySet()) {
                header.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            Map<String, Object> body = new HashMap<>();
            body.putAll(getMapData(BODY, "bodykey", "bodyvalue", "bodytestvalue"));

            Map<String, Object> urlParams = new HashMap<>();
            urlParams.putAll(getMapData("urlentry", "urlkey", "urlvalue", "urltestvalue"));

            // Query parameters are appended before the token, so a token placed in the URL goes
            // after them and joins with '&'.
            url = buildURL(url, urlParams);

            if (!"noAuth".equals(authType)) {
                String authConfigJson = (String) model.getValue("authcconfig");
                String tokenKey = (String) model.getValue(TOKENKEY);
                String tokenPosition = (String) model.getValue("tokenposition");

                // The auth config is stored on the form as a JSON string and is parsed into a map
                // holding the token URL, client fields, token path and extra parameters.
                Map<String, Object> authConfig = SerializationUtils.fromJsonString(authConfigJson, Map.class);
                String token = getToken(authConfig);
                if (isEmpty(token)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("令牌获取失败，返回结果为空，请检查授权配置。", "EvtHttpPlugin_1", "bos-bec-formplugin"));
                    return;
                }

                // Switching on a null token position throws NullPointerException, which the catch
                // block reports as a failed test.
                switch (tokenPosition) {
                    case HEAD:
                        header.put(tokenKey, token);
                        break;
                    case BODY:
                        body.put(tokenKey, token);
                        break;
                    case URL:
                        url = url.contains("?") ? String.format("%s&%s=%s", url, tokenKey, token) : String.format("%s?%s=%s", url, tokenKey, token);
                        break;
                    default:
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("令牌拼接失败，前检查令牌位置，token“%s”。", "EvtHttpPlugin_2", "bos-bec-formplugin"), token));
                        return;
                }
            }
            String result = "";
            // Only the exact value "GET" sends a GET; any other request type, including null, is
            // sent as a POST with the body serialized to JSON.
            if ("GET".equals(requestType)) {
                sb.append(String.format(ResManager.loadKDString("通过GET方式调用http，参数【url=%1$S,header=%2$S,body=%3$S】，","BusinessSubscriptionModelPlugin_18","bos-bec-formplugin"),url,SerializationUtils.toJsonString(header),SerializationUtils.toJsonString(body)));
                result = HttpClientUtil.get(url, header, body);
            } else {
                String bjson = SerializationUtils.toJsonString(body);
                sb.append(String.format(ResManager.loadKDString("通过POST方式调用http，参数【url=%1$S,header=%2$S,body=%3$S】，","BusinessSubscriptionModelPlugin_19","bos-bec-formplugin"),url,SerializationUtils.toJsonString(header),bjson));
                result = HttpClientUtil.postjson(url, header, bjson);
            }
            sb.append(String.format(ResManager.loadKDString("返回结果：【%s】，","BusinessSubscriptionModelPlugin_20","bos-bec-formplugin"),result));

            // Without a state path the raw result is shown as a tip, and the success check is
            // skipped.
            String statePath = (String) model.getValue("statepath");
            if (statePath == null || "".equals(statePath.trim())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有定义结果描述，返回结果：%s。", "EvtHttpPlugin_10", "bos-bec-formplugin"), result));
                return;
            }
            String successCode = (String) model.getValue("successcode");

            if (isEmpty(result)) {
                this.getView().showErrorNotification(ResManager.loadKDString("调用http后返回结果为空，不能拿到状态路径。", "EvtHttpPlugin_6", "bos-bec-formplugin"));
                return;
            }

            JSONObject rsJson = JSON.parseObject(result);
            // A state path such as "data.code" splits into ["data", "code"], so
            // {"data":{"code":"0"}} yields "0" for comparison.
            String[] path = statePath.split("\\.");

            // 按点分隔的状态路径逐级取值
            Object t = rsJson;
            for (int i = 0; i < path.length; i++) {
                // The null check runs before each step, so a missing key at the last step leaves t
                // null, and the comparison below sees the string "null". A non-object value in the
                // middle of the path throws ClassCastException, which the catch block reports.
                if (t == null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误，返回结果为空。", "EvtHttpPlugin_7", "bos-bec-formplugin"), rsJson));
                    return;
                }
                t = ((JSONObject) t).get(path[i]);
            }

            // The comparison is on the string form of the found value, so a numeric 0 in the
            // response matches a success code of "0".
            if (successCode.equals(String.valueOf(t))) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("测试成功，返回结果为“%s”。", "EvtHttpPlugin_9", "bos-bec-formplugin"), rsJson), 5000);

            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误，返回结果为“%s”。", "EvtHttpPlugin_8", "bos-bec-formplugin"), rsJson));
            }
        } catch (Exception e) {
            // The user sees only the exception message, while the full stack trace goes to the
            // warning log.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("测试失败，错误信息：“%s”。", "EvtHttpPlugin_11", "bos-bec-formplugin"), e.getMessage()));
            log.warn(String.format("测试失败，错误信息：“%s”。", ExceptionUtils.getStackTrace(e)));
        } finally {
            log.debug(sb.toString());
        }
    }

    /**
     * Builds the token request body, POSTs it as JSON to the token URL, and walks the dotted token
     * path in the response. It returns null for an empty response and throws when the path is not
     * found; tryTrigger turns both into error notifications.
     */
    private String getToken(Map<String, Object> authConfig) throws IOException {
        String certification = (String) authConfig.get(CERTIFICATION);

        String tokenUrl = (String) authConfig.get(TOKENURL);

        JSONObject params = new JSONObject();
        String authType = (String) this.getModel().getValue("authtype");
        // The standard grant_type, client_id and client_secret fields are added only for the
        // "auth" type; any other type sends just the extra parameters.
        if ("auth".equals(authType)) {
            params.put("grant_type", certification);
            params.put("client_id", authConfig.get(CLIENTID));
            if (!CERTIFICATION_CIPHER.equals(certification)) {
                params.put("client_secret", authConfig.get(CLIENTSECRET));
            }
        }
        // The dialogs leave "extparams" out when there are none, so a missing list sends no extra
        // parameters. A row is used only when its key is non-empty and both its value and test
        // value are present, and the test value is what gets sent, decoded where it was saved
        // encoded.
        List<Map<String, Object>> extParams = (List<Map<String, Object>>) authConfig.get("extparams");

        for (Map<String, Object> map : extParams == null ? List.<Map<String, Object>>of() : extParams) {
            String key = (String) map.get("key");
            Object value = map.get("value");
            Object testValue = map.get("testvalue");
            if (!isEmpty(key) && value != null && testValue != null) {
                params.put(key, Encrypters.decode((String) testValue));
            }
        }

        Map<String, String> tokenHeader = new HashMap<>();
        tokenHeader.put("Content-Type", "application/json");
        String bodyJson = SerializationUtils.toJsonString(params);
        String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);

        String tokenPath = (String) authConfig.get(TOKENPATH);
        // An empty token response returns null rather than throwing, so the caller can show its
        // specific "token empty" message.
        if (isEmpty(tokenJson)) {
            return null;
        }
        String[] path = tokenPath.split("\\.");
        JSONObject rsJson = JSON.parseObject(tokenJson);
        Object tmp = rsJson;
        String token = "";

        // Unlike the state-path walk, a missing step here throws at once and includes the raw
        // response, e.g. path "data.token" against {"data":{}} fails on "token".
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
     * Reads the named grid entry and maps each usable row's key to its test value, not its value
     * column. A row is used only when its key is non-empty and both value columns are non-null; a
     * repeated key keeps the last row.
     */
    private Map<String, Object> getMapData(String entryName, String keyName, String valueName, String testValueName) {
        AbstractGrid grid = (AbstractGrid) this.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject row : col) {
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);

            if (keyResult == null || "".equals(keyResult) || valueResult == null || testValue == null) {
                continue;
            }
            result.put(keyResult, testValue);
        }
        return result;
    }

    /**
     * Parameters are joined in HashMap iteration order, so their order in the URL need not match
     * the grid order.
     */
    private String buildURL(String url, Map<String, Object> extURL) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!extURL.isEmpty()) {
            urlBuilder.append('?');
            for (Map.Entry<String, Object> entry : extURL.entrySet()) {
                urlBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        String newURL = urlBuilder.toString();
        newURL = newURL.endsWith("&") ? newURL.substring(0, newURL.length() - 1) : newURL;
        return newURL;
    }

}
