/* Stand-in for the host platform class kd.bos.entity.MainEntityType: the type of a form's or entity's main object. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends DynamicObjectType {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Every field of the entity, its entries' fields included, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).isEntry()) {
                collect(((FieldProp) property).getItemType(), fields);
            } else if (!fields.containsKey(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
    }
}
