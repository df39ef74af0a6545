/* Stand-in for the host platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole entity
 * objects (copies, so that unsaved edits stay out of the store) from the stand-in's in-memory store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The object with that pk; throws KDBizException when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject object = EntityStore.load(entityName, pk);
        if (object == null) {
            throw new KDBizException("实体 " + entityName + " 中不存在主键为 " + pk + " 的数据。");
        }
        return object;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // In this stub selectProperties is ignored and every field loads, while the platform loads
        // only the listed properties.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The first object matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The object with that pk, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    /** The objects matching the filters (all when filters is null). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }
}
