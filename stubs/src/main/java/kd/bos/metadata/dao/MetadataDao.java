/* Stand-in for the host platform class kd.bos.metadata.dao.MetadataDao: reads form and entity metadata from the metadata files; a metadata id is the form's number itself. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MetadataFiles;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the form or entity with that number, or null when it has no metadata. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataFiles.read(number) == null ? null : number;
    }

    public static String getNumberById(String id) {
        return MetadataFiles.read(id) == null ? null : id;
    }

    /** A FormMetadata or an EntityMetadata (with the operations of the "operations" object), or null. */
    @SuppressWarnings("unchecked")
    public static <T> T readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = MetadataFiles.read(id);
        if (json == null) {
            return null;
        }
        if (category == MetaCategory.Form) {
            return (T) new FormMetadata(id);
        }
        List<Operation> operations = new ArrayList<>();
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (Map.Entry<String, Object> op : ops.entrySet()) {
                // "type:name" gives the display name; a plain type leaves the key as the name.
                String value = String.valueOf(op.getValue());
                String name = value.contains(":") ? value.substring(value.indexOf(':') + 1) : op.getKey();
                operations.add(new Operation(op.getKey(), new LocaleString(name)));
            }
        }
        return (T) new EntityMetadata(new Entity(operations));
    }
}
