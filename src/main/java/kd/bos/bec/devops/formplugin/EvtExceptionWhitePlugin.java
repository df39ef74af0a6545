/*
 * Runs a dialog that adds or edits one entry of the exception whitelist belonging to an event
 * subscription. afterCreateNewData fills the form from the id and entryId passed by the caller.
 * registerListener hooks the OK button and the subscription lookup, and beforeF7Select narrows
 * that lookup. Clicking OK runs save. save validates the input and rejects content that duplicates
 * another entry of the same type. It then appends a new entry or updates the matching one, and
 * saves the whole config through executeSave, which also returns to the parent and closes the
 * dialog. The whitelist caches are cleared after each save.
 */
package kd.bos.bec.devops.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 异常白名单配置
 */
public class EvtExceptionWhitePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String SUBSCRIPTION = "subscription";
	private static final String TYPE = "type";
	private static final String CONTENT = "content";
	private static final String ENTRYID = "entryId";
	private static final String ID = "id";// 异常白名单主表Id
	private static final String DETAILID = "detailid";// 异常白名单分录Id

	@Override
	public void afterCreateNewData(EventObject e) {
		// The caller passes entryId and id as Long custom parameters, and id is used as the key
		// for both the subscription and the whitelist config.
		FormShowParameter params = this.getView().getFormShowParameter();
		Long entryId = (Long) params.getCustomParam(ENTRYID);
		Long id = (Long) params.getCustomParam(ID);
		if (params != null && id != null) {
			this.getModel().setValue(DETAILID, entryId);
			this.getModel().setValue(SUBSCRIPTION,
					BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("evt_subscription")));
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id,
					EntityMetadataCache.getDataEntityType("evt_whitelist_config"));
			DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
			for (DynamicObject entity : entities) {
				// Only the entry whose id equals entryId is copied into the form; if none matches,
				// type and content stay empty.
				if (entryId.equals(entity.getLong("id"))) {
					this.getModel().setValue(TYPE, entity.getString(TYPE));
					this.getModel().setValue(CONTENT, entity.getLocaleString(CONTENT));
					break;
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTNOK, BTNCANCEL });
		final BasedataEdit fieldEdit = this.getView().getControl(SUBSCRIPTION);
		// Listening on the subscription lookup lets beforeF7Select restrict the list it opens.
		fieldEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase(BTNOK)) {
			save();
		} 
	}

	/**
	 * Each failed check shows a two-second tip and returns before anything is saved; the whitelist
	 * config is loaded using the subscription id as its key.
	 */
	private void save() {
		DynamicObject subscription = (DynamicObject) this.getModel().getValue(SUBSCRIPTION);
		if (subscription == null || ((Long) subscription.get(ID)) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“事件订阅”。",
					"EvtExceptionWhitePlugin_0", "bos-bec-formplugin", new Object[0]),2000);
			return;
		}
		Long subscriptionId = (Long) subscription.get(ID);
		String type = String.valueOf(this.getModel().getValue(TYPE));
		if(this.getModel().getValue(CONTENT) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写匹配内容。",
					"EvtExceptionWhitePlugin_2", "bos-bec-formplugin", new Object[0]),2000);
			return;
		}
		ILocaleString content  = (ILocaleString) this.getModel().getValue(CONTENT);
		if(WfUtils.isEmpty(content)) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写匹配内容。",
					"EvtExceptionWhitePlugin_2", "bos-bec-formplugin", new Object[0]),2000);
			return;
		}
		boolean isInsert = false;
		// An empty detail id means the dialog was opened without an existing entry, so this save
		// inserts a new one.
		String detailId = (String) getModel().getValue(DETAILID);
		if (StringUtils.isEmpty(detailId)) {
			isInsert = true;
		}
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle(subscriptionId,
				EntityMetadataCache.getDataEntityType("evt_whitelist_config"));
		DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
		for (DynamicObject entity : entities) {
			// Only entries of the same type are compared, and the entry being edited is skipped;
			// when inserting, the isInsert short-circuit keeps detailId, which may be null, from
			// being dereferenced.
			if (type.equals(entity.getString(TYPE)) && (isInsert || !detailId.equals(entity.getString("id")))) {
				ILocaleString orgLocaleString = entity.getLocaleString(CONTENT);
				if(WfUtils.isEmpty(orgLocaleString)) {
					continue;
				}
				// A duplicate is any language key whose non-null text is equal in both entries;
				// e.g. new {zh_CN: "timeout"} against an existing same-type entry {zh_CN:
				// "timeout", en_US: "x"} is rejected, while the same text under another type
				// passes.
				for (Map.Entry<String, String> entry : content.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if(orgLocaleString.containsKey(key)) {
						
						if(orgLocaleString.get(key) != null) {
							if(orgLocaleString.get(key).equals(value)) {
								this.getView().showTipNotification(ResManager.loadKDString("存在相同异常，请修改配置。",
										"EvtExceptionWhitePlugin_1", "bos-bec-formplugin", new Object[0]),2000);
								return;
							}
						}
					}
				}
			}
		}
		if (isInsert) {
			// A new entry starts with status "0", and the current user and time are recorded as
			// both creator and modifier.
			DynamicObject detail = new DynamicObject(entities.getDynamicObjectType());
			detail.set("content", content);
			detail.set("status", "0");
			detail.set(TYPE, type);
			detail.set("modifier", RequestContext.get().getCurrUserId());
			detail.set("modifydate",WfUtils.now());
			detail.set("creater", RequestContext.get().getCurrUserId());
			detail.set("createdate",WfUtils.now());
			entities.add(detail);
			executeSave(dyn);
			// The global whitelist cache and the map cache for this one subscription id are both
			// dropped, so readers reload the config with the new entry.
			EvtCacheHelper.removeWhiteList();
			EvtCacheHelper.removeWhiteListMap(Collections.singletonList(String.valueOf(subscriptionId)));
		} else {
			// If no entry's id matches the detail id, nothing is saved and the dialog stays open.
			for (DynamicObject entity : entities) {
				if (this.getModel().getValue(DETAILID).equals(entity.getString(ID))) {
					entity.set(CONTENT, content);
					entity.set(TYPE, type);
					entity.set("modifier", RequestContext.get().getCurrUserId());
					entity.set("modifydate",WfUtils.now());
					executeSave(dyn);
					List<String> ids = new ArrayList<>(1);
					ids.add(String.valueOf(subscriptionId));
					// After an edit, as after an insert, both the global whitelist cache and the
					// per-subscription map cache are cleared so the changed rule is reread.
					EvtCacheHelper.removeWhiteList();
					EvtCacheHelper.removeWhiteListMap(ids);
					break;
				} 
			}
		}
	}

	/**
	 * Saves the whole config object with its entry collection, then hands "1" back to the parent
	 * view and closes the dialog, so callers must finish changing the object before calling it.
	 */
	private void executeSave(DynamicObject dyn) {
		List<DynamicObject> dyns = new ArrayList<>(1);
		dyns.add(dyn);
		SaveServiceHelper.save(dyns.toArray(new DynamicObject[dyns.size()]));
		this.getView().returnDataToParent("1");
		this.getView().close();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		if (SUBSCRIPTION.equals(fieldKey)) {
			// Only subscriptions whose service is one of these three fixed ids can be picked.
			QFilter qFilter = new QFilter("service", "in", new Long[]{904236026388547584L,915117758415374336L,920966216397414401L});
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		
	}

}
