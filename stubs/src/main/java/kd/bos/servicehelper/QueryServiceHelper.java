/* Stand-in for the host platform class kd.bos.servicehelper.QueryServiceHelper: queries entity data from the
 * stand-in's in-memory store; results are plain objects / rows named by the select list. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().toPlainDynamicObjectCollection(EntityStore.query(entityName, selectFields, filters, orderBys, 0, -1), 0, -1);
    }

    /** The first matching object, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, 0, -1);
    }

    /** As above, keeping at most top rows. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, 0, top);
    }
}
