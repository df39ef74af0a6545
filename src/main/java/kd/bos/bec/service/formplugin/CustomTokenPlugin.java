/*
 * Configures how an access token is fetched: a token URL, a dot-separated path into the JSON
 * reply, and an entry grid of extra parameters. Each parameter row has a key, a configured value
 * and a test value. The form loads from the parent's "authcconfig" JSON and, on OK, returns the
 * settings as a map. The connect button posts the test values to the URL and walks the path to
 * show the token. A value cell can be filled through the expression editor "wf_valueexpression".
 * The callback id carries the field key and the row, so closedCallBack writes "${expression}" back
 * to the right cell, and propertyChanged copies literal values into the test value.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.HttpClientUtil;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 用于配置并测试获取令牌的授权参数
 */
public class CustomTokenPlugin extends AbstractFormPlugin {

	public static final String TOKENURL = "tokenurl";
	public static final String EXTPARAMS = "extparams";
	public static final String TOKENPATH = "tokenpath";
	public static final String BTNOK = "btnok";
	public static final String BTNCONNECT = "connect";
	/**
	 * Prefix of the expression-editor callback ids, which lets closedCallBack tell them apart.
	 */
	public static final String VALUESTRATKEY = "CCB_";
	public static final String VALUE = "value";
	public static final String TESTVALUE = "testvalue";

	/**
	 * The log is written only when the connect test fails.
	 */
	protected Log log = LogFactory.getLog(getClass());

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// VALUE is the key of the entry cell, so clicking a value cell opens the expression
		// editor.
		addClickListeners(BTNOK, VALUE, BTNCONNECT);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 读取父页面自定义参数中的authcconfig用于显示
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// A missing or blank parameter, or an empty JSON object, leaves the form empty.
		String dataJson = (String) formShowParameter.getCustomParam("authcconfig");
		if (dataJson != null && !"".equals(dataJson.trim())) {
			JSONObject data = JSON.parseObject(dataJson);
			if (data != null && !data.isEmpty()) {

				this.getModel().setValue(TOKENURL, data.get(TOKENURL));
				this.getModel().setValue(TOKENPATH, data.get(TOKENPATH));

				// 设置参数
				JSONArray extParams = data.getJSONArray(EXTPARAMS);
				if (extParams != null && !extParams.isEmpty()) {
					this.setEntryValue(extParams, EXTPARAMS, "key", "value", "testvalue");
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if (BTNOK.equals(key)) {
			Map<String, Object> returnData = new HashMap<>();
			String url = (String) this.getModel().getValue(TOKENURL);
			String tokenPath = (String) this.getModel().getValue(TOKENPATH);

			// The URL and the path are both required, while the extra parameters are optional.
			if (StringUtils.isBlank(url) || StringUtils.isBlank(tokenPath)) {
				this.getView().showTipNotification(
						ResManager.loadKDString(
								"请按要求填写“令牌URL”或“令牌路径”。",
								"CustomTokenPlugin_0", "bos-bec-formplugin"));
				return;
			}

			returnData.put(TOKENURL, url);
			returnData.put(TOKENPATH, tokenPath);

			// getEntryData drops rows with a blank key or a null value. If no rows remain, the key
			// is left out of the returned map.
			List<Map<String, Object>> extParams = getEntryData(EXTPARAMS, "key", "value", "testvalue");
			if (!extParams.isEmpty()) {
				returnData.put(EXTPARAMS, extParams);
			}

			this.getView().returnDataToParent(returnData);
			this.getView().close();

		} else if (VALUE.equals(key)) {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			FormShowParameter parameter = new FormShowParameter();

			Map<String, Object> content = new HashMap<>();

			String entityNumber = (String) showParameter.getCustomParam("entityNumber");
			String event = (String) showParameter.getCustomParam("eventnumber");// 主要用于在校验表达式时，只匹配对应事件上下文的参数
			content.put("eventnumber", event);
			content.put("ruleType", "EventConfig");
			// The entity number is passed only when it is not blank.
			if (entityNumber != null && !"".equals(entityNumber.trim())) {
				content.put("entityNumber", entityNumber);
			}

			TextEdit source = (TextEdit) evt.getSource();
			// The entry key of the clicked cell finds its grid, and the first selected row is
			// taken as the row being edited.
			String entryKey = source.getEntryKey();
			AbstractGrid grid = (AbstractGrid) this.getControl(entryKey);

			int selectRow[] = grid.getEntryState().getSelectedRows();

			String fieldKey = source.getFieldKey();
			// For example, field "value" on row 2 gives "CCB_.value.2". closedCallBack splits this
			// on dots to get the field and the row back.
			String closedCallBackKey = String.format("%s.%s.%s", VALUESTRATKEY, fieldKey, selectRow[0]);

			String value = (String) this.getModel().getValue(fieldKey, selectRow[0]);
			String expression = "";

			// Only "${...}" values open as expressions, and any other value opens the editor
			// empty. For example, "${a.b}" gives "a.b" and "abc" gives "".
			if (value == null || !(value.startsWith("${") && value.endsWith("}"))) {
				value = null;
			}

			if (value != null)
				expression = String.valueOf(value);

			if (expression.startsWith("${") && expression.endsWith("}"))
				expression = expression.substring(2, expression.length() - 1);

			content.put("expression", expression);
			parameter.setCustomParams(content);
			parameter.setCloseCallBack(new CloseCallBack(this, closedCallBackKey));
			parameter.setFormId("wf_valueexpression");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setHasRight(true);

			this.getView().showForm(parameter);
		} else if (BTNCONNECT.equals(key)) {
			try {
				String tokenUrl = (String) this.getModel().getValue(TOKENURL);
				if (StringUtils.isBlank(tokenUrl)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString( "请填写令牌URL。", "CustomTokenPlugin_1", "bos-bec-formplugin"),
									3000);
					return;
				}

				// 获取表格的数据，并转换成json
				JSONObject params = new JSONObject();
				// The test sends a JSON body built only from test values. Rows missing a key, a
				// value or a test value are skipped.
				List<Map<String, Object>> extParams = getEntryData(EXTPARAMS, "key", VALUE, TESTVALUE);
				for (Map<String, Object> map : extParams) {
					// 测试功能，仅使用测试值
					String jkey = (String) map.get("key");
					Object value = map.get(VALUE);
					Object testValue = map.get(TESTVALUE);
					// 仅当键、配置值与测试值均有值时，作为参数传递
					if (StringUtils.isBlank(jkey) || value == null || testValue == null)
						continue;
					params.put(jkey, testValue);
				}

				// 发送HTTP请求，并获取返回结果
				Map<String, String> tokenHeader = new HashMap<>();
				tokenHeader.put("Content-Type", "application/json");
				String bodyJson = SerializationUtils.toJsonString(params);

				// The parameters are posted as JSON, and an empty reply stops the test with a
				// notice.
				String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
				String tokenPath = (String) this.getModel().getValue(TOKENPATH);
				if (StringUtils.isBlank(tokenJson)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString( "获取token失败：返回空。", "CustomTokenPlugin_2", "bos-bec-formplugin"),
									3000);
					return;
				}

				// 按令牌路径遍历返回参数
				String[] path = tokenPath.split("\\.");
				JSONObject rsJson = JSON.parseObject(tokenJson);
				Object tmp = rsJson;
				String token = "";
				for (int i = 0; i < path.length; i++) {
					tmp = ((JSONObject) tmp).get(path[i]);
					if (tmp == null) {
						this.getView()
								.showTipNotification(String.format(ResManager.loadKDString(
										"按照令牌路径获取不到令牌，请检查授权配置，返回结果：“%s”。", "CustomTokenPlugin_3", "bos-bec-formplugin"), tokenJson));
						return;
					}
				}

				// A final node that is not a string fails this cast, and the catch below reports
				// it.
				token = (String) tmp;

				// 显示结果
				if (StringUtils.isBlank(token)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString( "获取token失败：返回空。", "CustomTokenPlugin_4", "bos-bec-formplugin"),
									3000);
					return;
				}

				this.getView().showSuccessNotification(
						String.format(ResManager.loadKDString( "测试成功，获取token：%s。", "CustomTokenPlugin_5", "bos-bec-formplugin"), token));
				return;

			} catch (RuntimeException | IOException e) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString(
								"获取token失败，原因：%s。",
								"CustomTokenPlugin_6", "bos-bec-formplugin"), e.getMessage()));
				log.warn(String.format("CustomTokenPlugin error: %s", WfUtils.getExceptionStacktrace(e)));
				return;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// 参数value值发生变化时
		if (VALUE.equals(propertyName)) {
			// Only the row of the first change in the set is handled.
			int row = e.getChangeSet()[0].getRowIndex();
			String value = (String) this.getModel().getValue(VALUE, row);
			if (value != null && !"".equals(value.trim())) {
				// Literal values are mirrored into the test value of the changed row. An expression
				// leaves the test value for manual entry, and clearing the value clears the test
				// value too.
				if (!value.startsWith("${")) {
					this.getModel().setValue(TESTVALUE, value, row);
				}
			} else {
				this.getModel().setValue(TESTVALUE, "", row);
			}
		}
	}

	/**
	 * 将json数组设置到对应实体分录上
	 */
	private void setEntryValue(JSONArray data, String entryName, String keyName, String valueName,
			String testValueName) {
		// The rows are created in one batch and then filled by index from 0, copying the key,
		// value and test value of each JSON item.
		if (data != null && !data.isEmpty()) {
			IDataModel model = this.getModel();
			model.batchCreateNewEntryRow(entryName, data.size());
			for (int i = 0; i < data.size(); i++) {
				model.setValue(keyName, data.getJSONObject(i).get(keyName), i);
				model.setValue(valueName, data.getJSONObject(i).get(valueName), i);
				model.setValue(testValueName, data.getJSONObject(i).get(testValueName), i);
			}
		}
	}

	/**
	 * Reads the rows from the grid's model in order and skips those with an empty key or a null
	 * value. The test value is copied even when it is null.
	 */
	private List<Map<String, Object>> getEntryData(String entryName, String keyName, String valueName,
			String testValueName) {
		AbstractGrid grid = (AbstractGrid) this.getControl(entryName);
		DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);

		List<Map<String, Object>> result = new ArrayList<>(col.size());
		for (DynamicObject row : col) {

			String keyResult = row.getString(keyName);
			String valueResult = row.getString(valueName);
			String testValue = row.getString(testValueName);

			if (keyResult == null || "".equals(keyResult) || valueResult == null) {
				continue;
			}
			Map<String, Object> map = new HashMap<>();
			map.put(keyName, keyResult);
			map.put(valueName, valueResult);
			map.put(testValueName, testValue);
			result.add(map);
		}

		return result;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String key = evt.getActionId();
		// Only expression-editor callbacks are handled here, and a null result leaves the cell
		// unchanged.
		if (key.startsWith(VALUESTRATKEY)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();

			if (returnData != null) {
				String cbkeys[] = key.split("\\.");
				String fieldKey = cbkeys[1];
				int row = Integer.parseInt(cbkeys[2]);

				// The returned expression is wrapped as "${...}", the form that the click handler
				// recognizes. Because the value starts with "${", propertyChanged does not copy it
				// into the test value.
				String value = String.format("${%s}", returnData.get("expression"));
				this.getModel().setValue(fieldKey, value, row);
			}
		}
	}

}
