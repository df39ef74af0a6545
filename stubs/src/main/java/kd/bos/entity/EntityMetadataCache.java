/* Stand-in for the host platform class kd.bos.entity.EntityMetadataCache: builds an entity's type from
 * its metadata file (kind bill, base or dynamic; fields by type; an object is an entry). */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static <T extends MainEntityType> T getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = MetadataFiles.read(number);
            if (json == null) {
                throw new KDBizException("实体 " + number + " 不存在。");
            }
            String kind = json.getString("kind");
            type = "bill".equals(kind) ? new BillEntityType() : "base".equals(kind) ? new BasedataEntityType() : new MainEntityType();
            type.setName(number);
            type.setAppId(json.getString("app"));
            type.setDisplayName(new LocaleString(json.getString("name") == null ? number : json.getString("name")));
            addFields(type, json.getJSONObject("fields"), 0);
            TYPES.put(number, type);
        }
        @SuppressWarnings("unchecked")
        T result = (T) type;
        return result;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, int depth) {
        if (fields == null || !fields.containsKey("id")) {
            addField(type, FieldProp.of("id", "pk"));
        }
        if (depth > 0) {
            addField(type, FieldProp.of("seq", "integer"));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof JSONObject) {
                EntryType entry = depth == 0 ? new EntryType() : new SubEntryType();
                entry.setName(field.getKey());
                entry.setParent(type);
                addFields(entry, (JSONObject) field.getValue(), depth + 1);
                FieldProp prop = new FieldProp(field.getKey(), "entry");
                prop.setItemType(entry);
                addField(type, prop);
            } else {
                addField(type, FieldProp.of(field.getKey(), field.getValue().toString()));
            }
        }
    }

    private static void addField(DynamicObjectType type, FieldProp prop) {
        prop.setParent(type);
        type.addProperty(prop);
    }
}
