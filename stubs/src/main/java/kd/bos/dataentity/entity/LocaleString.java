/* Stand-in for the host platform class kd.bos.dataentity.entity.LocaleString: a text by language,
 * read in the current language, else in zh_CN, else in any language that has it. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> ls.put(k, v == null ? null : v.toString()));
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null) {
            value = get(Lang.zh_CN.toString());
        }
        if (value == null) {
            value = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    /** The text in the platform's default language, zh_CN. */
    public String getDefaultItem() {
        return get(Lang.zh_CN.toString());
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
