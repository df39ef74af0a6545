/*
 * Checks where the job form gets its exception message. setUp seeds job 1, and message() opens the
 * form again on each call, so every insert is seen. A record from evt_loges beats one from
 * evt_log, which beats the history job record, which beats the current job record, and the higher
 * source wins once present. The advconap1 panel shows in the default language but not after
 * switching to en_US.
 */
package kd.bos.bec.log;

import kd.bos.bec.TestData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

class EventJobPluginTest {

    @AfterEach
    void tearDown() {
        Seeds.reset();
    }

    @BeforeEach
    void setUp() {
        Seeds.reset();
        Seeds.job("evt_job", 1L, "10.0.0.1", "2024-03-01 00:00:00");
    }

    private static Object message() {
        return Seeds.form("evt_job", 1L).getModel().getValue("exceptionmessage");
    }

    @Test
    void showsTheExceptionMessageFromTheLogStore() {
        TestData.save("evt_loges", "jobid", 1L, "logdata_tag", "timeout");
        FormView view = Seeds.form("evt_job", 1L);

        assertEquals("timeout", view.getModel().getValue("exceptionmessage"));
        assertTrue(view.isVisible("advconap1"));
        // Switching the request language to en_US hides the panel on the next open.
        RequestContext.get().setLang(Lang.en_US);
        assertFalse(Seeds.form("evt_job", 1L).isVisible("advconap1"));
    }

    @Test
    void messageFallsBackFromLogsToHistoryThenCurrentJobRecords() {
        Seeds.sql("INSERT INTO t_evt_jobrecord (fid, frootjobid, fexceptionmsg) VALUES (10, 1, 'job')");
        assertEquals("job", message());
        Seeds.sql("INSERT INTO t_evt_hijobrecord (fid, frootjobid, fexceptionmsg) VALUES (11, 1, 'history')");
        assertEquals("history", message());
        TestData.save("evt_log", "jobid", 1L, "content", "log");
        assertEquals("log", message());
        TestData.save("evt_loges", "jobid", 1L, "logdata_tag", "store");
        assertEquals("store", message());

        // a job whose process instance was never set skips the logs
        TestData.save("evt_job", "id", 1L);
        // With both log entries ignored now, the history record again beats the current job
        // record.
        assertEquals("history", message());
    }
}
