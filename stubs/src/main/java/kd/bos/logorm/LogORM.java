/* Stand-in for the host platform class kd.bos.logorm.LogORM: queries log entities (such as evt_loges), which the
 * stand-in keeps in the same in-memory store as other entity data. */
package kd.bos.logorm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public final class LogORM {
    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    /** The matching rows after skipping start, at most limit of them. */
    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        return EntityStore.query(entityName, selectFields, filters, null, start, limit);
    }
}
