/* Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType:
 * an entity's (or an entry's) properties by name. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = name == null ? null : properties.get(name);
        return property == null && name != null ? properties.get(name.toLowerCase()) : property;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
