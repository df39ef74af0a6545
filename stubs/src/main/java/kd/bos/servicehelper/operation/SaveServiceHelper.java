/* Stand-in for the host platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves objects to the
 * stand-in's in-memory store, giving new objects and entry rows ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves the objects and returns them, their ids set. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }
}
