/*
 * After data binding, copies stored event log fields into display fields, such as errortype to
 * errortypedisplay and id to errid. It then clears the data-changed flag so these copies do not
 * mark the form as edited. For any language other than zh_CN it hides flexpanelap6.
 */
package kd.bos.bec.log;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 事件日志的表单插件，显示事件信息的详细信息
 */
public class ExceptionEvtPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        getModel().setValue("errortypedisplay", getModel().getValue("errortype"));
        getModel().setValue("handlertype_show", getModel().getValue("jobhandlertype"));
        getModel().setValue("errid", getModel().getValue("id"));
        getModel().setValue("proinstanceidshow", getModel().getValue("processinstanceid"));
        getModel().setValue("executionidshow", getModel().getValue("executionid"));
        getModel().setValue("procedefidshow", getModel().getValue("processdefinitionid"));
        this.getModel().setDataChanged(false);
        String lang = RequestContext.get().getLang().toString();
        if (!"zh_CN".equalsIgnoreCase(lang)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap6");
        }
    }


}
