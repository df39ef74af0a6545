/*
 * Runs a dialog where the return-value type of a business event is chosen and returned to the
 * parent bill as JSON. afterCreateNewData restores a saved setting from the configtypejson and
 * configdescription parameters. It shows the entity or option-list field that the type requires.
 * It then locks the dialog when the event is not custom, is used by a subscription, is preset
 * data, or the parent is only being viewed. propertyChanged reacts to a new type by switching
 * those fields and writing a default description. affirm checks the required fields, builds the
 * JSON result, hands it to the parent and closes.
 */
package kd.bos.bec.event.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务事件返回值设置
 */
public class BusinessEventConfigAddPlugin extends AbstractFormPlugin {
	private static final String TYPE = "type";
	private static final String DESCRIPTION = "description";
	private static final String ATTRIBUTE = "attribute";
	private static final String ENTITYID = "entityid";
	private static final String VALETYPE_ENUM = "enum";// 枚举
	private static final String VALETYPE_STRING = "String";
	private static final String VALETYPE_NUMBER = "number";
	private static final String VALETYPE_DATE = "date";
	/**
	 * These type codes are written as-is into the returned JSON. DynamicObject needs an entity,
	 * enum and boolean need an option list in attribute, and the other types need nothing extra.
	 */
	private static final String VALETYPE_F7 = "DynamicObject";
	private static final String VALETYPE_BOOLEAN = "boolean";
	private static final String CONFIRM = "btnok";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { CONFIRM });
	}

	public void afterCreateNewData(EventObject e) {
		// The parent view must be opened with a BillShowParameter, because its bill status later
		// decides whether this dialog is read-only.
		BillShowParameter formShowParameter = (BillShowParameter) this.getView().getParentView()
				.getFormShowParameter();
		Object configtypejson = this.getView().getFormShowParameter().getCustomParam("configtypejson");

		if (!isEmpty(configtypejson)) {
			// configtypejson holds the saved setting, e.g. {"type":"enum","attribute":"[...]"} or
			// {"type":"DynamicObject","entityid":"..."} with a form number.
			JSONObject object = JSONObject.parseObject(String.valueOf(configtypejson));
			String controlType = object.getString("type");
			Object configDescription = this.getView().getFormShowParameter().getCustomParam("configdescription");
			// configdescription must be passed whenever configtypejson is; it's a JSON map of
			// locale to text, turned into a multilingual value.
			Map<String, String> map = SerializationUtils.fromJsonString(configDescription.toString(), Map.class);
			ILocaleString description = LocaleString.fromMap(map);
			// Type is set before description, so the stored description is the final value even if
			// the type change handler fills in a default one.
			this.getModel().setValue(TYPE, controlType);
			this.getModel().setValue(DESCRIPTION, description);

			if (VALETYPE_F7.equals(controlType)) {
				FieldEdit entityField = this.getControl(ENTITYID);
				entityField.setMustInput(Boolean.TRUE);
				getView().setVisible(Boolean.TRUE, new String[] { ENTITYID });
				String entityNumber = object.getString("entityid");
				if (!isEmpty(entityNumber)) {
					// The stored form number is resolved to the form metadata id, which is what
					// the entityid field holds; an unknown number leaves the field empty.
					DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id",
							new QFilter[] { new QFilter("number", "=", entityNumber) });
					if (obj != null) {
						this.getModel().setValue(ENTITYID, obj.getPkValue());
					}
				}
			} else if (VALETYPE_ENUM.equals(controlType) || VALETYPE_BOOLEAN.equals(controlType)) {
				FieldEdit attributeField = this.getControl(ATTRIBUTE);
				attributeField.setMustInput(Boolean.TRUE);
				getView().setVisible(Boolean.TRUE, new String[] { ATTRIBUTE });
				Object attribute = object.get("attribute");
				this.getModel().setValue(ATTRIBUTE, attribute);
			}
		}
		// iscustom is unboxed directly, so the caller must always pass it; events that are not
		// custom get a fully locked dialog.
		Boolean isCustom = (Boolean) (this.getView().getFormShowParameter().getCustomParam("iscustom"));
		if (isCustom) {
			// The event id comes from the parent bill; an event without one keeps the fields'
			// default enablement.
			Object id = getPKID(this.getView().getParentView());
			if (id != null) {
				Long idLong = Long.valueOf(id.toString());
				QFilter qFilter = new QFilter("event", "=", idLong);
				// Once any subscription refers to this event its return setting is frozen;
				// otherwise it is editable only when PluginUtil.judgePreinsData gives false for
				// the event.
				if (QueryServiceHelper.exists("evt_subscription", new QFilter[] { qFilter })) {
					getView().setEnable(Boolean.FALSE,
							new String[] { TYPE, DESCRIPTION, ATTRIBUTE, ENTITYID, CONFIRM });
				} else {
					getView().setEnable(Boolean.valueOf(!PluginUtil.judgePreinsData("evt_event", idLong)),
							new String[] { TYPE, DESCRIPTION, ATTRIBUTE, ENTITYID, CONFIRM });
				}
			}
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { TYPE, DESCRIPTION, ATTRIBUTE, ENTITYID, CONFIRM });
		}
		// Runs last, so a parent in VIEW status locks the dialog whatever the earlier checks
		// decided.
		if ("VIEW".equals(formShowParameter.getBillStatus().toString())) {
			getView().setEnable(Boolean.FALSE, new String[] { TYPE, DESCRIPTION, ATTRIBUTE, ENTITYID, CONFIRM });
		}
	}

	private static Object getPKID(IFormView view) {
		BillShowParameter formShowParameter = (BillShowParameter) view.getFormShowParameter();
		return formShowParameter.getPkId();
	}

	private boolean isEmpty(Object obj) {
		// Blank text counts as empty, so "  " is treated like null.
		return obj == null || "".equals(obj.toString().trim());
	}

	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		if (CONFIRM.equalsIgnoreCase(key)) {
			affirm();
		}
	}

	/**
	 * The result holds type, description as a plain locale map (null when unset), ismulti always
	 * false, plus entityid or attribute depending on the type.
	 */
	public void affirm() {
		JSONObject result = new JSONObject();
		String controlType = (String) this.getModel().getValue(TYPE);
		// Checking for an empty type here also keeps the switch below from receiving null.
		if (isEmpty(controlType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“返回结果类型”。",
					"BusinessEventConfigAddPlugin_0", "bos-bec-formplugin", new Object[0]));
			return;
		}
		ILocaleString description = (ILocaleString) this.getModel().getValue(DESCRIPTION);
		Map<String, String> map = null;

		if (description != null) {
			map = new HashMap<String, String>(description);
		}
		result.put(TYPE, controlType);
		result.put(DESCRIPTION, map);
		result.put("ismulti", Boolean.FALSE);
		// The types date, number and String add no extra key and simply pass through the switch.
		switch (controlType) {
		case VALETYPE_F7:
			DynamicObject obj = (DynamicObject) this.getModel().getValue(ENTITYID);
			if (obj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择“实体”。",
						"BusinessEventConfigAddPlugin_1", "bos-bec-formplugin", new Object[0]));
				return;
			}
			// The entity's number, not its id, is returned; afterCreateNewData resolves the number
			// back to an id when the dialog reopens.
			result.put(ENTITYID, obj.get("number"));
			break;
		case VALETYPE_BOOLEAN:
		case VALETYPE_ENUM:
			String attribute = ((String) this.getModel().getValue(ATTRIBUTE));
			if (isEmpty(attribute)) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“列表结果集”。",
						"BusinessEventConfigAddPlugin_2", "bos-bec-formplugin", new Object[0]));
				return;
			}
			result.put(ATTRIBUTE, attribute);
			break;
		}

		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	/**
	 * Only a change of type is handled. It shows the field that the new type needs, hides and
	 * clears the other, and replaces the description with a default caption.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (TYPE.equals(propertyName)) {
			Map<String, Object> prop = new HashMap<>();
			Map<String, Object> item = new HashMap<>();
			String controlType = (String) this.getModel().getValue(TYPE);
			// Clearing the type also resets the description and hides and empties both extra
			// fields.
			if (isEmpty(controlType)) {
				this.getModel().setValue(DESCRIPTION, "");
				this.getView().setVisible(false, new String[] { ENTITYID });
				this.getView().setVisible(false, new String[] { ATTRIBUTE });
				this.getModel().setValue(ATTRIBUTE, null);
				this.getModel().setValue(ENTITYID, null);
				return;
			}
			// These captions feed the default description at the end; e.g. type date yields
			// 返回结果类型为：日期.
			Map<String, String> typeCaptions = new HashMap<>();
			typeCaptions.put(VALETYPE_F7, ResManager.loadKDString("实体", "BusinessEventConfigAddPlugin_4",
					"bos-bec-formplugin", new Object[0]));
			typeCaptions.put(VALETYPE_ENUM, ResManager.loadKDString("枚举", "BusinessEventConfigAddPlugin_5",
					"bos-bec-formplugin", new Object[0]));
			typeCaptions.put(VALETYPE_BOOLEAN, ResManager.loadKDString("布尔", "BusinessEventConfigAddPlugin_6",
					"bos-bec-formplugin", new Object[0]));
			typeCaptions.put(VALETYPE_DATE, ResManager.loadKDString("日期", "BusinessEventConfigAddPlugin_7",
					"bos-bec-formplugin", new Object[0]));
			typeCaptions.put(VALETYPE_NUMBER, ResManager.loadKDString("数字", "BusinessEventConfigAddPlugin_8",
					"bos-bec-formplugin", new Object[0]));
			typeCaptions.put(VALETYPE_STRING, ResManager.loadKDString("字符串", "BusinessEventConfigAddPlugin_9",
					"bos-bec-formplugin", new Object[0]));
			switch (controlType) {
			case VALETYPE_F7:
				FieldEdit entityid = this.getControl(ENTITYID);
				entityid.setMustInput(Boolean.TRUE);
				getView().setVisible(true, new String[] { ENTITYID });
				getView().setVisible(false, new String[] { ATTRIBUTE });
				this.getModel().setValue(ATTRIBUTE, null);
				break;
			case VALETYPE_ENUM:
				FieldEdit attribute = this.getControl(ATTRIBUTE);
				attribute.setMustInput(Boolean.TRUE);
				getView().setVisible(false, new String[] { ENTITYID });
				getView().setVisible(true, new String[] { ATTRIBUTE });
				this.getModel().setValue(ENTITYID, null);
				// The attribute field's tip is replaced with a sample option list in JSON, where
				// each option has a caption map and a value; the boolean case does the same with
				// true and false options.
				item.put("content",
						new LocaleString(
								ResManager.loadKDString(
										"返回结果类型为下拉列表时，选项集（由caption，value组成的key-value）json，例子：[{\"caption\":{\"zh_TW\":\"暫存\",\"en_US\":\"暂存\",\"zh_CN\":\"暂存\"},\"value\":\"A\"},{\"caption\":{\"zh_TW\":\"已提交\",\"en_US\":\"已提交\",\"zh_CN\":\"已提交\"},\"value\":\"B\"},{\"caption\":{\"zh_TW\":\"已審核\",\"en_US\":\"已审核\",\"zh_CN\":\"已审核\"},\"value\":\"C\"}]。 ",
										"BusinessEventConfigAddPlugin_10", "bos-bec-formplugin", new Object[0])));
				prop.put("tips", item);
				getView().updateControlMetadata(ATTRIBUTE, prop);
				break;
			case VALETYPE_BOOLEAN:
				FieldEdit attributeField = this.getControl(ATTRIBUTE);
				attributeField.setMustInput(Boolean.TRUE);
				getView().setVisible(false, new String[] { ENTITYID });
				this.getModel().setValue(ENTITYID, null);
				getView().setVisible(true, new String[] { ATTRIBUTE });
				item.put("content",
						new LocaleString(ResManager.loadKDString(
								"返回结果类型为布尔时，选项集（由caption，value组成的key-value）json，例子：[{\"caption\":{\"zh_TW\":\"是\",\"en_US\":\"是\",\"zh_CN\":\"是\"},\"value\":\"true\"},{\"caption\":{\"zh_TW\":\"否\",\"en_US\":\"否\",\"zh_CN\":\"否\"},\"value\":\"false\"}]。",
								"BusinessEventConfigAddPlugin_11", "bos-bec-formplugin", new Object[0])));
				prop.put("tips", item);
				getView().updateControlMetadata(ATTRIBUTE, prop);
				break;
			// Types that need no extra input hide both fields and clear their values, so affirm
			// returns nothing stale.
			default:
				getView().setVisible(false, new String[] { ENTITYID });
				getView().setVisible(false, new String[] { ATTRIBUTE });
				this.getModel().setValue(ATTRIBUTE, null);
				this.getModel().setValue(ENTITYID, null);
			}
			this.getModel().setValue(DESCRIPTION, String.format(ResManager.loadKDString("返回结果类型为：%s",
					"BusinessEventConfigAddPlugin_3", "bos-bec-formplugin", new Object[0]), typeCaptions.get(controlType)));
		}
	}
}
