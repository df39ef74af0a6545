/* Stand-in for the host platform class kd.bos.dataentity.utils.OrmUtils: the data entity type of a platform class. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** A type named after the class, which BusinessDataReader reads objects of. */
    public static DynamicObjectType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }
}
