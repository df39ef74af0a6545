package kd.bos.bec.service.formplugin;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.Loopback;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The HTTP trigger page opened inside a subscription, for tests that have the loopback server. */
abstract class Http extends Loopback {
    /** The trigger page as the subscription (new, or stored with this pk) shows it with the stored config. */
    static FormView page(String config, Object subscriptionPk) {
        // The trigger page is shown from a subscription so that it has a subscription parent;
        // OK-button visibility depends on that parent.
        BaseShowParameter sub = new BaseShowParameter();
        sub.setFormId("evt_subscription");
        sub.setPkId(subscriptionPk);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_triggerhttp");
        // E1 is the event number the value editor receives.
        p.setCustomParam("eventnumber", "E1");
        p.setCustomParam("config", config);
        FormView subscription = FormView.open(sub);
        subscription.showForm(p);
        return (FormView) subscription.getView(p.getPageId());
    }

    static FormView page(String config) {
        // A null pk opens a new subscription.
        return page(config, null);
    }

    /** The form the view showed last, or null when it has no metadata. */
    static FormView shown(FormView view) {
        // Takes the last shown form, so calling this before any form has been shown throws on the
        // empty list.
        return (FormView) view.getView(view.shownForms().get(view.shownForms().size() - 1).getPageId());
    }

    /** The auth dialog of the page's auth type, opened by clicking its auth config. */
    static FormView dialog(String authType, String authConfig) {
        // authConfig sits inside a double-quoted string, so it must not contain double quotes
        // itself.
        FormView page = page("{authtype:'" + authType + "',authcconfig:\"" + authConfig + "\"}");
        page.click("authcconfig");
        return shown(page);
    }
}
