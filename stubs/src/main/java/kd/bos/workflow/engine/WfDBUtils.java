/* Stand-in for the host platform class kd.bos.workflow.engine.WfDBUtils: SQL helpers on the workflow database. */
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class WfDBUtils {
    private WfDBUtils() {
    }

    /** Runs the statement for each parameter row on DBRoute.workflow, batchSize rows at a time. */
    public static void executeBatch(String sql, List<Object[]> params, int batchSize) {
        for (int i = 0; i < params.size(); i += batchSize) {
            DB.executeBatch(DBRoute.workflow, sql, params.subList(i, Math.min(i + batchSize, params.size())));
        }
    }
}
