/* Stand-in for the host platform interface kd.bos.dataentity.entity.ILocaleString: a text by language. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    void setItem(String lang, String value);

    String getItem(String lang);
}
