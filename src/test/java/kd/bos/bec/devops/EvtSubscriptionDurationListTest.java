/*
 * Checks the subscription duration report against the runs seeded by
 * EvtSubscriptionErrorListTest.seed. It covers the week's rows with their sums and averages, the
 * refusal of a range longer than seven days, and the row link that opens the subscription's
 * completed jobs.
 */
package kd.bos.bec.devops;

import static kd.bos.bec.devops.EvtSubscriptionErrorListTest.WEEK;
import static kd.bos.bec.devops.EvtSubscriptionErrorListTest.column;
import static kd.bos.bec.devops.EvtSubscriptionErrorListTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.TestData;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class EvtSubscriptionDurationListTest {

    @BeforeEach
    void setUp() {
        FormView.reset();
        EvtSubscriptionErrorListTest.seed();
    }

    /**
     * Averages come back as fractional numbers, so they are cut to int before comparing; 58.8
     * becomes 58.
     */
    private static List<Object> whole(List<Object> values) {
        return values.stream().map(v -> ((Number) v).intValue()).collect(Collectors.toList());
    }

    @Test
    void searchListsDurationsOrderedByCompletedDuration() {
        ListView list = open("evt_subscriptionduration");
        DynamicObjectCollection rows = list.search(WEEK);

        // sms_notify comes first because its completed duration of 600 beats 540 for mail_notify
        // (450 + 90).
        assertEquals(List.of("sms_notify", "mail_notify"), column(rows, "subscriptionnumber"));
        assertEquals(List.of("Sub B", "订阅甲"), column(rows, "subscriptionname"));
        assertEquals("[1, 17]", column(rows, "completedtotal").toString());
        assertEquals("[5, 20]", column(rows, "total").toString());
        assertEquals("[200, 1000]", column(rows, "subfullduration").toString());
        // Averages divide by the completed count. mail_notify has 1000 (900 + 100) over 17 (9 +
        // 8), about 58.8, and sms_notify has 200 over 1. Completed averages are 540 / 17, about
        // 31.8, and 600 / 1.
        assertEquals(List.of(200, 58), whole(column(rows, "avgsubfullduration")));
        assertEquals("[600, 540]", column(rows, "completedduration").toString());
        assertEquals(List.of(600, 31), whole(column(rows, "avgcompletedduration")));

        // This range spans more than seven days, so the list returns nothing and shows an error
        // notification instead.
        assertTrue(list.search(EvtSubscriptionErrorListTest.range("2024-02-20 00:00:00", "2024-03-08 00:00:00")).isEmpty());
        assertEquals(List.of("error: 执行时间查询范围不能超过7天。"), list.notifications());
    }

    @Test
    void rowLinkOpensTheCompletedJobsOfThatSubscription() {
        ListView list = open("evt_subscriptionduration");
        list.search(WEEK);
        list.hyperLinkClick("subscriptionnumber", 101L);

        ListShowParameter shown = (ListShowParameter) list.shownForms().get(0);
        assertEquals("evt_hijob", shown.getBillFormId());
        // The filter uses the clicked row's id as the execution id and adds the completed state.
        assertEquals("executionid = 101 AND state = 'completed'", shown.getListFilterParameter().getFilter().toString());
    }

    @Test
    void rowLinkListsOnlyTheCompletedJobsOfThatSubscription() {
        // Of these four jobs, only a and b are both completed and under execution 101.
        TestData.save("evt_hijob", "executionid", 101L, "state", "completed", "businesskey", "a");
        TestData.save("evt_hijob", "executionid", 101L, "state", "completed", "businesskey", "b");
        TestData.save("evt_hijob", "executionid", 101L, "state", "failed", "businesskey", "c");
        TestData.save("evt_hijob", "executionid", 102L, "state", "completed", "businesskey", "d");
        ListView list = open("evt_subscriptionduration");
        list.search(WEEK);
        list.hyperLinkClick("subscriptionnumber", 101L);

        ListView jobs = (ListView) list.getView(list.shownForms().get(0).getPageId());
        assertEquals(Set.of("a", "b"), Set.copyOf(column(jobs.search(), "businesskey")));
        // realCount matches the searched rows, so the same filter also applies to the count.
        assertEquals(2, jobs.realCount());
    }
}
