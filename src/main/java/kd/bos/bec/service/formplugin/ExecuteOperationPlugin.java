package kd.bos.bec.service.formplugin;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Execute-operation service page: shows the operation page of the event's type inside itself
 * (EntityRelationshipPlugin for cosmic events, CustomExecutionOperationPlugin otherwise) with this
 * page's custom params, and keeps its page id under "subPageId", where the subscription reads it.
 */
public class ExecuteOperationPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter selfParameter = this.getView().getFormShowParameter();
		FormShowParameter parameter = new FormShowParameter();
		// Any type other than "cosmic", including a missing type, opens the custom page.
		parameter.setFormId("cosmic".equals(selfParameter.getCustomParam("type"))
				? "evt_executeoperation_cosmic" : "evt_executeoperation_custom");
		// The params are copied, so the shown page cannot change this page's map through its own
		// parameter.
		parameter.setCustomParams(new HashMap<>(selfParameter.getCustomParams()));
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("flexpanelap");
		// The page id exists once the parameter is built, so it is cached before the page is
		// shown.
		this.getPageCache().put("subPageId", parameter.getPageId());
		this.getView().showForm(parameter);
	}
}
