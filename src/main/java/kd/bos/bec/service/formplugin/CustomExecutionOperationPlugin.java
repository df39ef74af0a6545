/*
 * Edits the settings of a custom business operation and returns them to the parent form as JSON.
 * The settings are a target entity, an operation, an optional operation-parameters string and a
 * filter condition. afterCreateNewData fills the model from the parent's "config" parameter and
 * parks the saved filter in the page cache. beforeBindData limits which fields the filter grid
 * offers, and afterBindData applies the cached filter once and then drops it. Clicking the
 * operation field or the parameters button opens a modal form, and closedCallBack writes its
 * result back. propertyChanged clears dependent values when the entity or the operation changes,
 * and the OK button checks and packs everything through getCloseData.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * 用于输入定制业务操作
 */
public class CustomExecutionOperationPlugin extends AbstractFormPlugin {

	/**
	 * These keys serve at once as model field names, control keys and property names in the JSON
	 * exchanged with the parent form.
	 */
	public static final String TARGETENTITY = "targetentity";
	public static final String OPERATION = "operation";
	public static final String OPERATIONNAME = "operationname";
	public static final String NUMBER = "number";
	public static final String ERRORINFO = "errorInfo";
	public static final String FILTERGRIDAP = "filtergridap";
	public static final String BTNOK = "btnok";
	public static final String OPERATEPARAMSCONF = "operateparamsconf";
	public static final String EVENTTYPE = "type";//用于在组件前端标记组件类型

	private static final String PASSOPERPARAM = "passoperparam"; //是否传递操作参数配置，默认不传递

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(OPERATIONNAME, BTNOK, OPERATEPARAMSCONF);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 读取父页面自定义参数中的config用于显示
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// A blank or missing config leaves the form empty and the filter grid disabled.
		String config = (String) parameter.getCustomParam("config");

		FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
		JSONObject obj = null;
		if (StringUtils.isNotBlank(config)) {
			// The same config is read twice: as a fastjson object, used later for the parameters
			// string, and as a map for the other fields.
			obj = (JSONObject) JSONObject.parse(config);

			Map<String, Object> data = SerializationUtils.fromJsonString(config, Map.class);

			String targetEntityId = (String) data.get(TARGETENTITY);
			// The stored entity value is an id, which getCloseData writes as the entity's pk
			// value. The grid needs the entity number, so the number is looked up by that id.
			if (this.isNotEmpty(targetEntityId)) {
				this.getModel().setValue(TARGETENTITY, data.get(TARGETENTITY));

				filterGrid.setEntityNumber(MetadataDao.getNumberById(targetEntityId));
			} else {
				this.getView().setEnable(false, FILTERGRIDAP);
			}

			this.getModel().setValue(OPERATIONNAME, data.get(OPERATIONNAME));
			this.getModel().setValue(OPERATION, data.get(OPERATION));
			String filterGridJson = (String) data.get(FILTERGRIDAP);
			if (this.isNotEmpty(filterGridJson)) {
				// The grid cannot take a value yet at this stage, so the filter JSON is stashed in
				// the page cache and applied in afterBindData.
				this.getPageCache().put(FILTERGRIDAP, filterGridJson);
			}
		} else {
			this.getView().setEnable(false, FILTERGRIDAP);
		}

		//是否传递操作参数配置
		Boolean passoperparam = (Boolean) parameter.getCustomParam(PASSOPERPARAM);
		// Only an explicit true shows the parameters field, while null or false hides it. Even
		// when it is shown, a saved value is loaded only if a config was passed.
		if (passoperparam != null && passoperparam) {
			if (obj != null)
				this.getModel().setValue(OPERATEPARAMSCONF, (String) obj.get(OPERATEPARAMSCONF));
		} else
			this.getView().setVisible(false, OPERATEPARAMSCONF);
	}

	@Override
	public void beforeBindData(EventObject e) {

		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
		// The field list is restricted only when an entity number was set, and it is limited to
		// the keys that TaskExtendFieldUtil.filterTaskBusinessField returns for that entity.
		if (WfUtils.isNotEmpty(filterGrid.getEntityNumber())) {
			// 处理不能使用的字段
			Map<String, IDataEntityProperty> afterfilterFields = TaskExtendFieldUtil
					.filterTaskBusinessField(filterGrid.getEntityNumber());
			filterGrid.setFilterFieldKeys(new ArrayList<String>(afterfilterFields.keySet()));
		}

		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		String filterGridJson = this.getPageCache().get(FILTERGRIDAP);
		if (this.isNotEmpty(filterGridJson)) {
			FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
			// The cached JSON is turned back into a FilterCondition. The cache entry is then
			// removed so that any later bind cannot reapply the initial filter over the user's
			// edits.
			filterGrid.SetValue(SerializationUtils.fromJsonString(filterGridJson, FilterCondition.class));

			this.getPageCache().remove(FILTERGRIDAP);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if (OPERATIONNAME.equals(key)) {
			// The operation picker needs the entity number, passed as formKey inside
			// context.nodeProperties. Its result comes back in closedCallBack under the id
			// "operationCallBack".
			DynamicObject entity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
			if (entity == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString( "请先选择执行操作的实体。", "CustomExecutionOperationPlugin_0", "bos-bec-formplugin"), 3000);
				return;
			}

			String formKey = entity.getString(NUMBER);

			FormShowParameter parameter = new FormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this, "operationCallBack"));
			parameter.setFormId("wf_formoperation");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setHasRight(true);
			// 忽略许可校验
			parameter.getCustomParams().put("isIgnoreLicense", true);
			Map<String, Object> context = new HashMap<>();
			Map<String, Object> nodeProperties = new HashMap<>();
			nodeProperties.put("formKey", formKey);
			context.put("nodeProperties", nodeProperties);
			parameter.setCustomParam("context", context);

			this.getView().showForm(parameter);
		} else if (BTNOK.equals(key)) {
			// getCloseData returns either only an errorInfo entry or the full payload. A non-blank
			// errorInfo keeps this form open.
			JSONObject json = this.getCloseData();

			String errorInfo = json.getString(ERRORINFO);
			if (this.isNotEmpty(errorInfo)) {
				this.getView().showTipNotification(errorInfo, 3000);
				return;
			}

			this.getView().returnDataToParent(json);

			this.getView().close();
		}else if(OPERATEPARAMSCONF.equals(key)) {
            //获取操作名称
            String operationName = (String)getModel().getValue(OPERATIONNAME);
            // An operation must be chosen first, because changing the operation clears the
            // parameters configured for it.
            if(WfUtils.isEmpty(operationName)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "请选择“操作”。", "EntityRelationshipPlugin_28", "bos-bec-formplugin", new Object[0]), 3000);
                return;
            }
            
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, OPERATEPARAMSCONF));
            parameter.setFormId("evt_operateparamsconfig");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            // The current string seeds the parameters form. The callback id OPERATEPARAMSCONF
            // routes its result back to closedCallBack.
            parameter.setCustomParam("operateparamsconf",(String)getModel().getValue(OPERATEPARAMSCONF));//初始化时使用
            parameter.setCustomParam("type", this.getView().getFormShowParameter().getCustomParam("type"));//操作参数那边需要这个参数，所以统一获取传递过去
            getView().showForm(parameter);
        }
	}

	/**
	 * 获取要返回给父页面的json对象
	 */
	public JSONObject getCloseData() {
		// The entity is checked first and then the operation. On the first failure the method
		// returns JSON holding only errorInfo.
		JSONObject json = new JSONObject();

		DynamicObject entity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
		if (entity == null) {
			json.put(ERRORINFO, ResManager.loadKDString( "请先选择执行操作的实体。", "CustomExecutionOperationPlugin_0", "bos-bec-formplugin"));
			return json;
		}

		String operation = (String) this.getModel().getValue(OPERATION);
		if (!this.isNotEmpty(operation)) {
			json.put(ERRORINFO, ResManager.loadKDString( "请先选择“执行操作”。", "CustomExecutionOperationPlugin_1", "bos-bec-formplugin"));
			return json;
		}

		// The entity is written as its pk value, which is the id afterCreateNewData reads back and
		// resolves to a number.
		json.put(TARGETENTITY, entity.getPkValue());
		json.put(OPERATIONNAME, this.getModel().getValue(OPERATIONNAME));
		json.put(OPERATION, this.getModel().getValue(OPERATION));
		
		//操作参数配置
		String operateParamsConf = (String)this.getModel().getValue(OPERATEPARAMSCONF); 
		// A null parameters value omits the key, so afterCreateNewData later reads null for it.
		if(operateParamsConf!=null)
		    json.put(OPERATEPARAMSCONF, operateParamsConf);

		FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

		// The filter is stored as a JSON string, the same form afterBindData deserializes from the
		// page cache.
		json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));

		return json;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String callBackID = event.getActionId();
		// The operation picker returns a map whose "name" fills the operation name and whose
		// "number" fills the operation.
		if ("operationCallBack".equals(callBackID)) {

			Object returnData = event.getReturnData();
			if (returnData != null) {

				Map<String, Object> data = (Map<String, Object>) returnData;
				this.getModel().setValue(OPERATIONNAME, data.get("name"));
				this.getModel().setValue(OPERATION, data.get("number"));
			}
		}
		
		if(OPERATEPARAMSCONF.equals(callBackID)) {
		    Object returnData =event.getReturnData();
            if(returnData!=null){
                String returnDataStr =returnData.toString();
                // A null result or the string "empty" leaves the current parameters unchanged.
                if(!"empty".equals(returnDataStr))//如果empty这个字符串则说明不改变操作参数
                    this.getModel().setValue(OPERATEPARAMSCONF, returnDataStr);
            }
		}
	}

	/**
	 * 判断给定字符串是否不为空
	 */
	public boolean isNotEmpty(String str) {
		// Whitespace counts as empty: "  " gives false and " a " gives true.
		return str != null && !"".equals(str.trim());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (TARGETENTITY.equals(propertyName)) {
			// A new entity makes the chosen operation, its name and its parameters invalid, so all
			// of them are reset.
			this.getModel().setValue(OPERATION, "");
			this.getModel().setValue(OPERATIONNAME, "");
			this.getModel().setValue(OPERATEPARAMSCONF, null);

			DynamicObject targetEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
			// Without an entity, the filter is cleared and disabled. Otherwise it is enabled,
			// emptied, pointed at the new entity's number and refreshed.
			if (targetEntity == null) {
				FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
				filterGrid.SetValue(Collections.emptyList());

				this.getView().setEnable(false, FILTERGRIDAP);
			} else {
				this.getView().setEnable(true, FILTERGRIDAP);

				FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
				filterGrid.SetValue(Collections.emptyList());
				filterGrid.setEntityNumber(targetEntity.getString("number"));
				filterGrid.getView().updateView();
			}
		} else if (OPERATIONNAME.equals(propertyName)) {
			// A different operation makes any parameters configured for the previous one invalid.
			this.getModel().setValue(OPERATEPARAMSCONF, null);
		}
	}

}
