/* Stand-in for the host platform class kd.bos.form.FormMetadataCache: a form's configuration from its metadata file ("name" gives the caption, "app" the app). */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MetadataFiles;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The form's configuration, or null when it has no metadata. */
    public static FormConfig getFormConfig(String number) {
        JSONObject json = MetadataFiles.read(number);
        if (json == null) {
            return null;
        }
        String name = json.getString("name");
        return new FormConfig(new LocaleString(name == null ? number : name), json.getString("app"));
    }
}
