/* Stand-in for the host platform class kd.bos.entity.property.FieldProp: a field of an entity, with the
 * conversion of a value to the field's type (metadata type names: text, integer, basedata:<entity>, ...). */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private String type;
    private DynamicObjectType parent;
    private DynamicObjectType itemType;
    private String defaultText;

    public FieldProp() {
    }

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /** Makes the property class that stands for a metadata type name; "combo=value" also gives the default value. */
    public static FieldProp of(String name, String type) {
        String defaultText = type.contains("=") ? type.substring(type.indexOf('=') + 1) : null;
        type = defaultText == null ? type : type.substring(0, type.indexOf('='));
        String kind = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        FieldProp prop;
        switch (kind) {
            case "pk": prop = new PKFieldProp(); break;
            case "text": prop = new TextProp(); break;
            case "textarea": prop = new TextAreaProp(); break;
            case "muliLangText": prop = new MuliLangTextProp(); break;
            case "bigint": prop = new BigIntProp(); break;
            case "basedata": prop = new BasedataProp(); break;
            default: prop = new FieldProp();
        }
        prop.name = name;
        prop.type = type;
        prop.defaultText = defaultText;
        return prop;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getKind() {
        return type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The row type of an entry property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isEntry() {
        return itemType != null;
    }

    /** The entity a basedata field refers to. */
    public String getBaseEntityId() {
        return type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
    }

    /** The value a new object holds: as the platform's data model gives it, text empty and numbers 0. */
    public Object defaultValue(DynamicObject owner) {
        if (itemType != null) {
            return new DynamicObjectCollection(itemType, owner);
        }
        if (defaultText != null) {
            return convert(defaultText);
        }
        switch (getKind()) {
            case "checkbox": return Boolean.FALSE;
            case "pk": case "bigint": return 0L;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "text": case "textarea": return "";
            case "muliLangText": return new OrmLocaleValue();
            case "mulbasedata": return new DynamicObjectCollection(new DynamicObjectType(name), owner);
            default: return null;
        }
    }

    /** Converts a value to this field's type, as the data model does on setValue; null leaves a text or a
     * multi-language field empty. */
    public Object convert(Object value) {
        if (value == null) {
            switch (type) {
                case "text": case "textarea": return "";
                case "muliLangText": return new OrmLocaleValue();
                default: return null;
            }
        }
        if (itemType != null) {
            return value;
        }
        switch (getKind()) {
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : isBlank(value) ? null : Integer.valueOf(value.toString().trim());
            case "bigint": case "pk":
                return value instanceof Number ? ((Number) value).longValue() : isBlank(value) ? null : Long.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : isBlank(value) ? null : new BigDecimal(value.toString().trim());
            case "checkbox":
                if (value instanceof Boolean) {
                    return value;
                }
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
                return toDate(value);
            case "muliLangText":
                OrmLocaleValue locale = new OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : v.toString()));
                } else {
                    locale.setLocaleValue(value.toString());
                }
                return locale;
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (isBlank(value) || "0".equals(value.toString())) {
                    return null;
                }
                Object pk = EntityMetadataCache.getDataEntityType(getBaseEntityId()).getPrimaryKey() instanceof PKFieldProp
                    && value.toString().matches("-?\\d+") ? (Object) Long.valueOf(value.toString()) : value;
                return BusinessDataServiceHelper.loadSingleFromCache(pk, getBaseEntityId());
            case "mulbasedata":
                if (value instanceof Object[]) {
                    // pks, as the platform takes them: one row a pk, holding the object under fbasedataid
                    DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), null);
                    for (Object item : (Object[]) value) {
                        rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(item, getBaseEntityId()));
                    }
                    return rows;
                }
                return value instanceof Collection ? value : null;
            default:
                return value instanceof String ? value : value.toString();
        }
    }

    private static boolean isBlank(Object value) {
        return value.toString().trim().isEmpty();
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
