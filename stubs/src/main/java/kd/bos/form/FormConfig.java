/* Stand-in for the host platform class kd.bos.form.FormConfig: a form's caption and app. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;
    private final String appId;

    public FormConfig(LocaleString caption, String appId) {
        this.caption = caption;
        this.appId = appId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getAppId() {
        return appId;
    }
}
