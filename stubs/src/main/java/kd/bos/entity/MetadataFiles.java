/* Part of the stand-in for the host platform: reads the forms' and entities' metadata from the
 * classpath files metadata/<number>.json. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class MetadataFiles {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private MetadataFiles() {
    }

    /** The metadata of a form or entity, or null when it has none. */
    public static JSONObject read(String number) {
        if (number == null) {
            return null;
        }
        JSONObject json = FILES.computeIfAbsent(number, n -> {
            try (InputStream in = MetadataFiles.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                return in == null ? NONE
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return json == NONE ? null : json;
    }
}
