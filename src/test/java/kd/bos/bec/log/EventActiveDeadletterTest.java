/*
 * Checks the dialog that activates a subscription's dead letters again. setUp saves one
 * subscription and two dead-letter jobs, one for it and one for another subscription id, so
 * Seeds.deadLetters shows which ones remain. btnok with a subscription leaves only the other job,
 * returns 1 and closes. With no subscription, or while a batch activation task exists for it,
 * btnok shows a tip, keeps both jobs and stays open.
 */
package kd.bos.bec.log;

import kd.bos.bec.TestData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class EventActiveDeadletterTest {
    private Object subscription;

    @BeforeEach
    void setUp() {
        Seeds.reset();
        subscription = TestData.save("evt_subscription", "number", "S1").getPkValue();
        TestData.save("evt_deadletterjob", "id", 1L, "subscriptionid", subscription);
        // This job belongs to a different subscription id and has to survive the activation.
        TestData.save("evt_deadletterjob", "id", 2L, "subscriptionid", 99L);
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_active_deadletter");
        return FormView.open(p);
    }

    @Test
    void okRevokesTheSubscriptionsDeadLettersAndReturnsOne() {
        FormView dialog = open();
        dialog.input("subscription", subscription);
        dialog.click("btnok");

        assertEquals(List.of(2L), Seeds.deadLetters());
        assertEquals("1", dialog.returnedData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void okIsRefusedWithoutSubscriptionOrWhileABatchActivationRuns() {
        // A type 3 devops task on this subscription is what brings up the batch-activation refusal
        // on the second click.
        TestData.save("evt_devops_task", "subscriptionid", subscription, "type", "3");
        FormView dialog = open();
        dialog.click("btnok");
        dialog.input("subscription", subscription);
        dialog.click("btnok");

        assertEquals(List.of("tip: 请选择“事件订阅”。", "tip: 当前订阅正在执行调度分批激活，无需再次激活。"), dialog.notifications());
        assertEquals(List.of(1L, 2L), Seeds.deadLetters());
        assertFalse(dialog.isClosed());
    }
}
