/*
 * Drives one dialog that edits evt_queue_config records in one of three modes, chosen by the
 * "type" custom parameter: adding an event to a queue, creating a per-application urgent queue, or
 * deleting application queues. afterCreateNewData reads the mode, shows the matching fields and
 * fills the combo lists. The OK button routes through save, which reads the same mode again and
 * calls one handler. Each handler checks the model values, saves or deletes through the service
 * helpers, clears the event queue cache, returns a code string to the parent view and closes the
 * dialog. beforeF7Select and propertyChanged keep the event field in line with the chosen queue.
 */
package kd.bos.bec.devops.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * Registered as the click listener for the OK and cancel buttons and as the F7 listener for the
 * event field; only the OK key leads to any action.
 */
public class EventQueueConfigAddPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String QUEUETYPE = "queuetype";
	private static final String EVENT = "event";
	private static final String APP = "app";
	private static final String APPS = "apps";
	private static final String ADDEVENT = "addevent";
	private static final String ADDQUEUE = "addqueue";
	private static final String DELETEQUEUE = "deletequeue";
	private static final String FLEXPANELAP1 = "flexpanelap1";
	private static final String FLEXPANELAP2 = "flexpanelap2";


	/**
	 * Runs once for a new dialog; a missing or unknown mode leaves only the app field hidden and
	 * fills no combo.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setVisible(false, APP);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// save reads the same key later, so the fields shown here and the handler run on OK always
		// match.
		String operateType = (String) showParameter.getCustomParam("type");

		if (ADDEVENT.equals(operateType)) {
			this.getView().setVisible(false, APP);
			this.getView().setVisible(true, EVENT);
			this.getView().setVisible(true, QUEUETYPE);
			this.getView().setVisible(false, FLEXPANELAP1);
			this.getView().setVisible(false, APPS);
			this.getView().setVisible(false, FLEXPANELAP2);
			// Loads every queue with no filter, so the queue combo also lists the two fixed-id
			// queues; each item's value is the queue id as a string, which addEvent parses back to
			// a Long.
			DynamicObject[] objs = BusinessDataServiceHelper.load("evt_queue_config",
					"id,type,name,appnum", null);
			ComboEdit splitTypes = this.getControl(QUEUETYPE);
			List<ComboItem> items = new ArrayList<ComboItem>(2);
			for (DynamicObject obj : objs) {
				ComboItem comboItem = new ComboItem();
				comboItem.setValue(obj.getString("id"));
				comboItem.setCaption(new LocaleString(obj.getString("name")));
				items.add(comboItem);
			}
			splitTypes.setComboItems(items);
		} else if (ADDQUEUE.equals(operateType)) {
			this.getView().setVisible(true, APP);
			this.getView().setVisible(false, EVENT);
			this.getView().setVisible(false, QUEUETYPE);
			this.getView().setVisible(true, FLEXPANELAP1);
			this.getView().setVisible(false, APPS);
			this.getView().setVisible(false, FLEXPANELAP2);
		} else if (DELETEQUEUE.equals(operateType)) {
			// The two fixed ids are filtered out, so the delete list only offers per-application
			// queues and those two can never be picked here.
			DynamicObject[] objs = BusinessDataServiceHelper
					.load("evt_queue_config",
							"appnum", new QFilter[]{new QFilter("id", "not in",
									new Long[]{1901635425638819840L, 1901635369443534848L})});
			ComboEdit apps = this.getControl(APPS);
			List<ComboItem> items = new ArrayList<ComboItem>(2);
			// Several queues may share one appnum; the set collapses them so each app appears
			// once, in hash order rather than load order.
			Set<String> appSet = new HashSet<String>(2);
			for (DynamicObject obj : objs) {
				appSet.add(obj.getString("appnum"));
			}
			for (String app : appSet) {
				ComboItem comboItem = new ComboItem();
				comboItem.setValue(app);
				comboItem.setCaption(new LocaleString(app));
				items.add(comboItem);
			}
			apps.setComboItems(items);
			this.getView().setVisible(true, APPS);
			this.getView().setVisible(false, APP);
			this.getView().setVisible(false, EVENT);
			this.getView().setVisible(false, QUEUETYPE);
			this.getView().setVisible(false, FLEXPANELAP1);
			this.getView().setVisible(true, FLEXPANELAP2);

		}

	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTNOK, BTNCANCEL);
		// The control is cast to BasedataEdit, so the form's "event" field must be a basedata
		// field or registration throws a ClassCastException.
		BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("event");
		fieldEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * 点击事件
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// The key compare ignores case; a cancel click matches nothing and does nothing here.
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase(BTNOK)) {
			save();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase(BTNOK)) {
			save();
		}
	}

	/**
	 * Dispatches on the same "type" parameter that afterCreateNewData used to lay out the fields.
	 */
	private void save() {
		try {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			String operateType = (String) showParameter.getCustomParam("type");
			if (ADDEVENT.equals(operateType)) {
				addEvent();
			} else if (ADDQUEUE.equals(operateType)) {
				addQueue();
			} else if (DELETEQUEUE.equals(operateType)) {
				deleteQueue();
			}
		} catch (Throwable exp) {
			// Any exception or error thrown by a handler, including one from a save or delete
			// call, closes the dialog with no message and no value returned to the parent.
			this.getView().close();
		}
	}

	/**
	 * 删除队列
	 */
	private void deleteQueue() {
		// The apps combo value is read as one comma-joined string, which may start with a comma.
		String apps = (String) this.getModel().getValue(APPS);
		if (StringUtils.isEmpty(apps)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“业务应用”。", "EventQueueConfigAddPlugin_8", "bos-bec-formplugin", new Object[0]), Integer.valueOf(1000));
			return;
		}
		// Example: ",hr,fi" becomes "hr,fi" and splits to {"hr","fi"}; without the strip the first
		// element would be an empty string. An empty value already returned above, so charAt(0)
		// always has a character to read.
		if (',' == apps.charAt(0)) {
			apps = apps.substring(1);
		}
		String[] appsArr = apps.split("\\,");
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("appnum", "in", appsArr);
		// Repeats the fixed-id exclusion, so the delete can never remove those two queues even if
		// their appnum is among the selected apps.
		qFilters[1] = new QFilter("id", "not in", new Long[]{1901635425638819840L, 1901635369443534848L});
		DeleteServiceHelper.delete("evt_queue_config", qFilters);
		EvtCacheHelper.removeEvtQueue();
		// The parent receives "3" for delete, "1" for add event and "2" for add queue.
		this.getView().returnDataToParent("3");
		this.getView().close();
	}

	/**
	 * 添加事件
	 */
	private void addEvent() {
		// The combo value is the queue id string set in afterCreateNewData; a null or empty value
		// gives a null id and the tip below.
		String queueType = (String) this.getModel().getValue(QUEUETYPE);
		Long id = StringUtils.isEmpty(queueType) ? null : Long.valueOf(queueType);

		if (id == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“队列”。", "EventQueueConfigAddPlugin_0", "bos-bec-formplugin", new Object[0]), Integer.valueOf(2000));
			return;
		}

		if (this.getModel().getValue(EVENT) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“事件”。", "EventQueueConfigAddPlugin_10", "bos-bec-formplugin", new Object[0]), Integer.valueOf(2000));
			return;
		}

		DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
		String eventId = String.valueOf(event.get("id"));
		// Loads the whole target queue with its entry rows; the new event row is appended to this
		// object and saved with it.
		DynamicObject dyn = BusinessDataServiceHelper
				.loadSingle(id, EntityMetadataCache.getDataEntityType("evt_queue_config"));
		DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
		if (entities == null) {
			return;
		}
		// Only urgent queues are capped: with 8 entries, size 8 > 7 and the add is refused, while
		// with 7 the eighth event passes, so an urgent queue holds at most 8 events.
		if (entities.size() > 7 && "urgent".equals(dyn.getString("type"))) {
			this.getView().showTipNotification(ResManager.loadKDString("单个快队列最多支持添加8个事件。", "EventQueueConfigAddPlugin_2", "bos-bec-formplugin", new Object[0]));
			return;
		}

		// Refuses the add when the event is already in the target queue, compared by id string.
		for (DynamicObject entry : entities) {
			if (eventId.equals((entry.getDynamicObject("event")).getString("id"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请勿重复添加事件。", "EventQueueConfigAddPlugin_1", "bos-bec-formplugin", new Object[0]),
						Integer.valueOf(1000));
				return;
			}
		}
		// 如果id为公共队列
		if (id.equals(1901635369443534848L)) {
			// For the shared queue, the event's source app is resolved to an app number; if any
			// per-app queue already has that appnum, ignoring case, the add is refused, so an app
			// with its own queue keeps its events there.
			DynamicObject dynEvent = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(Long.parseLong(eventId)), EntityMetadataCache.getDataEntityType("evt_event"));
			DynamicObject appDyn = dynEvent.getDynamicObject("source");
			if (appDyn != null && WfUtils.isNotEmpty(appDyn.getString("id"))) {
				String appNum = BizAppServiceHelp.getAppNumByAppId(appDyn.getString("id"));
				if (WfUtils.isNotEmpty(appNum)) {
					try (DataSet ds = QueryServiceHelper.queryDataSet("GetEventQueueConfig", "evt_queue_config", "appnum",
							new QFilter[]{new QFilter("id", "not in",
									new Long[]{1901635425638819840L, 1901635369443534848L})},
							null)) {
						Row row;
						while (ds != null && ds.hasNext()) {
							row = ds.next();
							if (appNum.equalsIgnoreCase(row.getString("appnum"))) {
								this.getView().showTipNotification(ResManager.loadKDString("该事件所属应用已经存在分应用队列，不支持移动到公共快队列，请重新选择。",
										"EventQueueConfigAddPlugin_14", "bos-bec-formplugin", new Object[0]));
								return;
							}
						}
					}
				}
			}
		}

		// Collects every queue that already holds this event. The target was checked above, so
		// these are other queues, and the event is removed from each of them so it ends up in one
		// queue only.
		Set<Long> idRepeatSet = new HashSet<>(1);
		try (DataSet ds = QueryServiceHelper.queryDataSet("GetEventQueueConfig", "evt_queue_config", "id",
				new QFilter[]{new QFilter("entryentity.event", "=", Long.valueOf(eventId))},
				null)) {
			Row row;
			while (ds != null && ds.hasNext()) {
				row = ds.next();
				idRepeatSet.add(row.getLong("id"));
			}
		}

		// The new row is built from the collection's own row type, with sourcetype "0" and the
		// current user and time recorded.
		DynamicObject detail = new DynamicObject(entities.getDynamicObjectType());
		detail.set("event", event);
		detail.set("sourcetype", "0");
		detail.set("modifier", RequestContext.get().getCurrUserId());
		detail.set("modifydate", WfUtils.now());
		entities.add(detail);
		List<DynamicObject> dyns = new ArrayList<>(8);
		dyns.add(dyn);
		// Each queue holding the event is reloaded and every row for that event is removed, then
		// saved in the same batch as the target.
		for (Long idRepeat : idRepeatSet) {
			DynamicObject dynRepeat = BusinessDataServiceHelper
					.loadSingle(idRepeat, EntityMetadataCache.getDataEntityType("evt_queue_config"));
			DynamicObjectCollection entitiesRepeat = dynRepeat.getDynamicObjectCollection("entryentity");
			if (entitiesRepeat != null) {
				Iterator<DynamicObject> it = entitiesRepeat.iterator();
				while (it.hasNext()) {
					DynamicObject entity = it.next();
					if (eventId.equals((entity.getDynamicObject("event")).getString("id"))) {
						it.remove();
					}
				}
			}

			dyns.add(dynRepeat);
		}

		// One save call covers the target queue and every queue the event was removed from.
		SaveServiceHelper.save(dyns.toArray(new DynamicObject[dyns.size()]));
		// Clears the cached queue configuration so later reads see the saved rows; delete and add
		// queue do the same.
		EvtCacheHelper.removeEvtQueue();
		this.getView().returnDataToParent("1");
		this.getView().close();
	}

	/**
	 * 添加队列
	 */
	private void addQueue() {
		// Reads the chosen app's number and id; if either is missing, the tip is shown and the
		// method stops.
		DynamicObject app = (DynamicObject) this.getModel().getValue(APP);
		String appNum = app == null ? null : (String) app.get("number");
		String appId = app == null ? null : (String) app.get("id");
		if (StringUtils.isEmpty(appNum) || StringUtils.isEmpty(appId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请添加业务应用。", "EventQueueConfigAddPlugin_4", "bos-bec-formplugin", new Object[0]),
					Integer.valueOf(1000));
			return;
		}
		// When the app has a masterid, the queue is created for the master app: its number and id
		// replace the chosen ones before any later check.
		DynamicObject child = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
		if (!StringUtils.isEmpty(child.getString("masterid"))) {
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(child.getString("masterid"),
					"bos_devportal_bizapp");
			appNum = parent.getString("number");
			appId = parent.getString("id");
			if (StringUtils.isEmpty(appNum) || StringUtils.isEmpty(appId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加业务应用。",
						"EventQueueConfigAddPlugin_4", "bos-bec-formplugin", new Object[0]), Integer.valueOf(1000));
				return;
			}
		}
		// Apps numbered wf, bec, wfs, wftask or bpm, in any case, may not get their own queue.
		if ("wf".equalsIgnoreCase(appNum) || "bec".equalsIgnoreCase(appNum) || "wfs".equalsIgnoreCase(appNum)
				|| "wftask".equalsIgnoreCase(appNum) || "bpm".equalsIgnoreCase(appNum)) {
			this.getView().showTipNotification(ResManager.loadKDString("流程服务下的应用不支持创建分应用队列。",
					"EventQueueConfigAddPlugin_15", "bos-bec-formplugin", new Object[0]), Integer.valueOf(1000));
			return;
		}

		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("id", "not in",
				new Long[]{1901635425638819840L, 1901635369443534848L});
		DynamicObject[] objs = BusinessDataServiceHelper.load("evt_queue_config", "id,type,appnum", qFilters);
		if (objs != null) {
			// Counts only per-app queues: with 10 already present the eleventh is refused, so at
			// most 10 exist besides the two fixed ones.
			if (objs.length >= 10) {
				this.getView().showTipNotification(ResManager.loadKDString("最多允许添加10个应用队列。", "EventQueueConfigAddPlugin_9", "bos-bec-formplugin", new Object[0]), Integer.valueOf(1000));
				return;
			}

			// Allows one queue per appnum; unlike the check in addEvent, this compare is
			// case-sensitive.
			for (DynamicObject obj : objs) {
				if (appNum != null && appNum.equals(obj.getString("appnum"))) {
					this.getView().showTipNotification(ResManager.loadKDString("请勿重复添加该队列。",
							"EventQueueConfigAddPlugin_5", "bos-bec-formplugin", new Object[0]), Integer.valueOf(1000));
					return;
				}
			}
		}
		// add 入队列
		List<DynamicObject> dyns = new ArrayList<>(1);
		// The new queue's number is appNum plus a fixed suffix, its name is the localized pattern
		// filled with appNum, and its type is urgent, so the 8-event cap in addEvent applies to
		// it.
		DynamicObject dyn = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_queue_config"));
		dyn.set("number", appNum + "##kd.bos.bec.engine.job_queue_urgent");
		dyn.set("name", String.format(ResManager.loadKDString("%s_快队列", "EventQueueConfigAddPlugin_7", "bos-bec-formplugin", new Object[0]), appNum));
		dyn.set("type", "urgent");
		dyn.set("appnum", appNum);
		dyns.add(dyn);
		// 移动新队列中的事件
		String source = BizAppServiceHelp.getAppIdByAppNumber(appNum);

		// Set only when at least one row leaves the shared queue, so that queue is saved only if
		// it changed.
		boolean ifUpdateQuick = false;
		if (!StringUtils.isEmpty(source)) {
			QFilter[] filter = new QFilter[1];
			filter[0] = new QFilter("source", "=", source);
			DynamicObject[] objEvents = BusinessDataServiceHelper.load("evt_event", "id", filter);
			// Gathers the ids of all events whose source is this app.
			if (objEvents != null && objEvents.length > 0) {
				Set<Long> set = new HashSet<>(objEvents.length);
				for (DynamicObject objEvent : objEvents) {
					set.add(objEvent.getLong("id"));
				}
				// Loads the shared queue by the same fixed id that addEvent checks. Each of its
				// rows whose event belongs to the app is copied into the new queue and removed
				// from the shared one, so the events move rather than duplicate.
				DynamicObject dynQuick = BusinessDataServiceHelper
						.loadSingle(Long.valueOf(1901635369443534848L), EntityMetadataCache.getDataEntityType("evt_queue_config"));
				DynamicObjectCollection entitiesQuick = dynQuick.getDynamicObjectCollection("entryentity");

				if (entitiesQuick != null) {
					Iterator<DynamicObject> it = entitiesQuick.iterator();
					while (it.hasNext()) {
						DynamicObject dy = it.next();
						if (set.contains(dy.getDynamicObject("event").getLong("id"))) {
							DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
							DynamicObject detail = new DynamicObject(entities.getDynamicObjectType());
							detail.set("event", dy.getDynamicObject("event"));
							detail.set("sourcetype", "0");
							detail.set("modifier", RequestContext.get().getCurrUserId());
							detail.set("modifydate", WfUtils.now());
							entities.add(detail);
							//移除快队列中的
							it.remove();
							ifUpdateQuick = true;
						}
					}
				}
				if (ifUpdateQuick) {
					dyns.add(dynQuick);
				}
			}
		}
		// The new queue and, if it changed, the shared queue are saved in one call.
		SaveServiceHelper.save(dyns.toArray(new DynamicObject[dyns.size()]));
		EvtCacheHelper.removeEvtQueue();
		this.getView().returnDataToParent("2");
		this.getView().close();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Runs before the F7 list opens; only the event field with a per-app queue chosen gets a
		// filter.
		String fieldKey = evt.getProperty().getName();
		String queuetype = (String) this.getModel().getValue(QUEUETYPE);
		// For any chosen queue other than the two fixed ids, the F7 list shows only events whose
		// source is that queue's app.
		if ("event".equals(fieldKey) && !StringUtils.isEmpty(queuetype) && !"1901635425638819840".equals(queuetype)
				&& !"1901635369443534848".equals(queuetype)) {
			// If loading the queue throws, the view closes and qFilter stays null, and that null
			// is still passed to the list filter below.
			QFilter qFilter = null;
			try {
				DynamicObject dyn = BusinessDataServiceHelper
						.loadSingle(queuetype, EntityMetadataCache.getDataEntityType("evt_queue_config"));
				qFilter = new QFilter("source", "=", BizAppServiceHelp.getAppIdByAppNumber(dyn.getString("appnum")));
			} catch (Throwable exp) {
				this.getView().close();
			}
			// The filter is set on the list show parameter, so only matching events appear in the
			// F7 list.
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Picking any queue other than the two fixed ones clears the event, since that queue's F7
		// filter may not include the event already chosen.
		String propName = e.getProperty().getName();
		if (QUEUETYPE.equals(propName) && !"1901635425638819840".equals(this.getModel().getValue(QUEUETYPE))
				&& !"1901635369443534848".equals(this.getModel().getValue(QUEUETYPE))) {
			this.getModel().setValue(EVENT, null);
		}
	}
}
