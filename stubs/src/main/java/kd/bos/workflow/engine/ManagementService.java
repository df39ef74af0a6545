/* Stand-in for the host platform class kd.bos.workflow.engine.ManagementService: revokes dead letter jobs, which removes their rows from T_EVT_DEADLETTERJOB; the calls are recorded. */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

public class ManagementService {
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /** Revokes one dead letter job; an id without a row throws. */
    public void revokDeadLetterEventJob(Long jobId) {
        CALLS.add("revokDeadLetterEventJob(" + jobId + ")");
        boolean exists;
        try (DataSet ds = DB.queryDataSet("ManagementService", DBRoute.workflow,
                "SELECT FID FROM T_EVT_DEADLETTERJOB WHERE FID = ?", new Object[] {jobId})) {
            exists = ds.iterator().hasNext();
        }
        if (!exists) {
            throw new KDBizException("dead letter job " + jobId + " does not exist");
        }
        DB.execute(DBRoute.workflow, "DELETE FROM T_EVT_DEADLETTERJOB WHERE FID = ?", new Object[] {jobId});
    }

    /** Revokes all dead letter jobs of a subscription. */
    public void revokDeadLetterEventJob(Long subscriptionId, int type) {
        CALLS.add("revokDeadLetterEventJob(" + subscriptionId + "," + type + ")");
        DB.execute(DBRoute.workflow, "DELETE FROM T_EVT_DEADLETTERJOB WHERE FSUBSCRIPTIONID = ?",
            new Object[] {subscriptionId});
    }

    /** Host side: the calls made so far, e.g. "revokDeadLetterEventJob(5)". */
    public static List<String> calls() {
        return List.copyOf(CALLS);
    }
}
