/* Stand-in for the host platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes objects from
 * the stand-in's in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the objects matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName,
            EntityStore.find(entityName, filters).stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
    }
}
