/*
 * Opens a dialog form that reactivates dead-letter event jobs for one chosen event subscription. A
 * click on the OK button runs save(), which needs a subscription with an id and stops if a type
 * "3" devops task already exists for it in evt_devops_task. Otherwise save() asks the workflow
 * management service to revoke the subscription's dead-letter job, returns "1" to the parent view
 * and closes.
 */
package kd.bos.bec.log;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class EventActiveDeadletter extends AbstractFormPlugin implements ClickListener {
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String SUBSCRIPTION = "subscription";

	/**
	 * Only the OK key triggers work; keys are compared case-insensitively.
	 */
	public void click(EventObject evt) {
		String key = (((Control) evt.getSource())).getKey();
		if (key.equalsIgnoreCase(BTNOK)) {
			save();
		} 
	}

	public void registerListener(EventObject e) {
		addClickListeners(new String[] { BTNOK, BTNCANCEL });
	}
	
	private void save() {
		 DynamicObject subscription = (DynamicObject)this.getModel().getValue(SUBSCRIPTION);
		 
		// A subscription with no id is treated like no selection: a two-second tip asks the user
		// to pick one and nothing is sent.
		if(subscription == null || (Long)subscription.get("id") == null) {
			this.getView()
			.showTipNotification(ResManager.loadKDString("请选择“事件订阅”。", "EvtExceptionWhitePlugin_0",
					"bos-bec-formplugin", new Object[0]),2000);
			return;
		}
		// A devops task of type "3" for this subscription means a scheduled batch activation is
		// already running, so a second activation is refused.
		boolean exists = QueryServiceHelper.exists("evt_devops_task", new QFilter[] {
				new QFilter("subscriptionid", "=", (Long)subscription.get("id")),
				new QFilter("type", "=", "3")
		});
		if(exists) {
			this.getView()
			.showTipNotification(ResManager.loadKDString("当前订阅正在执行调度分批激活，无需再次激活。", "EventActiveDeadletter_1",
					"bos-bec-formplugin", new Object[0]),2000);
			return;
		}
		WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
		workflowService.getManagementService().revokDeadLetterEventJob((Long)subscription.get("id"),1);
		// The parent reads "1" as the signal that the revoke call was made.
		getView().returnDataToParent("1");
		getView().close();
	}
 
}
