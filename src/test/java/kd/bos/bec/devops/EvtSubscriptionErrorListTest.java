/*
 * Checks the subscription error report and shares its fixtures with the duration report test. Each
 * test resets the views and reseeds them with a service, two subscriptions and four run summaries
 * written straight to t_wf_evtinstancecollect. Subscription 101 has a zh_CN/en_US name, 102 has a
 * plain name, and one of the runs falls outside WEEK. The tests cover row sums and order, sort
 * changes, quick search terms, the seven-day limit and date compare types, paging, and the link to
 * dead-letter jobs.
 */
package kd.bos.bec.devops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.TestData;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

class EvtSubscriptionErrorListTest {

    /**
     * This range spans exactly seven days and is accepted; one second more is refused.
     */
    static final QFilter WEEK = range("2024-03-01 00:00:00", "2024-03-08 00:00:00");

    static QFilter range(String from, String to) {
        return new QFilter("createdate", ">=", from).and(new QFilter("createdate", "<=", to));
    }

    /** Two subscriptions saved as the platform does, each with runs in the week and one run outside it. */
    static void seed() {
        EntityStore.clear();
        DB.reset(DBRoute.workflow);
        Object service = TestData.save("evt_service", "number", "mail", "name", Map.of("zh_CN", "邮件", "en_US", "Mail")).getPkValue();
        TestData.save("evt_subscription", "id", 101L, "number", "mail_notify", "name", Map.of("zh_CN", "订阅甲", "en_US", "A"),
            "service", service);
        TestData.save("evt_subscription", "id", 102L, "number", "sms_notify", "name", "Sub B", "service", service);
        String sql = "insert into t_wf_evtinstancecollect values (?, ?, ?, ?, ?, ?, ?)";
        // Columns are id, time, total, errored, completed, full duration and completed duration.
        // For 101 this gives a total of 10 + 10, errored 1 + 2 and completed 9 + 8.
        Object[][] runs = {{101L, "2024-03-02 10:00:00", 10, 1, 9, 900L, 450L}, {101L, "2024-03-05 10:00:00", 10, 2, 8, 100L, 90L},
            {102L, "2024-03-03 10:00:00", 5, 4, 1, 200L, 600L}, {102L, "2024-02-20 10:00:00", 50, 50, 0, 0L, 0L}};
        for (Object[] run : runs) {
            DB.execute(DBRoute.workflow, sql, run);
        }
    }

    static ListView open(String number) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(number);
        return (ListView) FormView.open(parameter);
    }

    static List<Object> column(DynamicObjectCollection rows, String key) {
        return rows.stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    @BeforeEach
    void setUp() {
        FormView.reset();
        seed();
    }

    @Test
    void searchListsOneRowPerSubscriptionOrderedByErrors() {
        ListView list = open("evt_subscriptionerror");
        DynamicObjectCollection rows = list.search(WEEK);

        // sms_notify leads on errors, 4 against 3. Its run outside the week, with 50 errors, is
        // not counted.
        assertEquals(List.of("sms_notify", "mail_notify"), column(rows, "subscriptionnumber"));
        assertEquals(List.of("Sub B", "订阅甲"), column(rows, "subscriptionname"));
        // Localized names come out as their zh_CN text.
        assertEquals(List.of("邮件", "邮件"), column(rows, "servicename"));
        assertEquals("[4, 3]", column(rows, "erroredtotal").toString());
        assertEquals("[5, 20]", column(rows, "total").toString());
        assertEquals(List.of(102L, 101L), column(rows, "id"));

        // With one-row pages, ordering by total puts mail_notify (20) on page 0 and sms_notify (5)
        // on page 1.
        list.getProvider().setOrderByExpr("total desc");
        assertEquals(List.of("mail_notify"), column(list.getProvider().getData(0, 1), "subscriptionnumber"));
        assertEquals(List.of("sms_notify"), column(list.getProvider().getData(1, 1), "subscriptionnumber"));
    }

    @Test
    void quickSearchNarrowsOnSubscriptionNumbers() {
        ListView list = open("evt_subscriptionerror");
        // With "sms" after the field key, only sms_notify matches. A backspace between two terms
        // matches either term, and a term without # matches the whole number.
        QFilter one = new QFilter("subscriptionnumber", "ftlike", "subscriptionnumber#sms");
        assertEquals(List.of("sms_notify"), column(list.search(WEEK, one), "subscriptionnumber"));

        QFilter both = new QFilter("subscriptionnumber", "ftlike", "subscriptionnumber#mail\bsms");
        assertEquals(2, list.search(WEEK, both).size());
        QFilter exact = new QFilter("subscriptionnumber", "ftlike", "mail_notify");
        assertEquals(List.of("mail_notify"), column(list.search(WEEK, exact), "subscriptionnumber"));
        // A quote inside the term gives no rows, and the search does not fail.
        assertTrue(list.search(WEEK, new QFilter("subscriptionnumber", "ftlike", "x#it's")).isEmpty());
    }

    @Test
    void rangeOverSevenDaysIsRefusedAndDateFilterKeepsItsCompareTypes() {
        ListView list = open("evt_subscriptionerror");
        assertTrue(list.search(range("2024-03-01 00:00:00", "2024-03-08 00:00:01")).isEmpty());
        assertEquals(List.of("error: 执行时间查询范围不能超过7天。"), list.notifications());

        SchemeFilterColumn date = (SchemeFilterColumn) list.getSchemeFilterView().getFilterColumns().stream()
            .filter(c -> "createdate".equals(c.getFieldName())).findFirst().get();
        // The createdate column must keep exactly these compare type ids, in this order.
        assertEquals(List.of("10", "11", "13", "24", "61", "63", "92"),
            date.getCompareTypes().stream().map(t -> t.getId()).collect(Collectors.toList()));
    }

    @Test
    void totalCountsEverySubscriptionBeyondTheFirstPage() {
        // Adds 23 subscriptions, ids 201 to 223, each with one run inside the week. They have no
        // subscription records yet still count, for 25 rows in all.
        for (long id = 201; id < 224; id++) {
            DB.execute(DBRoute.workflow, "insert into t_wf_evtinstancecollect values (?, '2024-03-04 10:00:00', 1, 1, 0, 0, 0)",
                new Object[] {id});
        }
        for (String report : List.of("evt_subscriptionerror", "evt_subscriptionduration")) {
            ListView list = open(report);
            // Each report's first page holds 20 rows, realCount reports all 25, and the next page
            // holds the remaining 5.
            assertEquals(20, list.search(WEEK).size());
            assertEquals(25, list.realCount());
            assertEquals(5, list.page(1).size());
        }
    }

    @Test
    void rowLinkOpensTheExceptionListOfThatSubscription() {
        ListView list = open("evt_subscriptionerror");
        list.search(WEEK);
        list.hyperLinkClick("subscriptionnumber", 102L);

        ListShowParameter shown = (ListShowParameter) list.shownForms().get(0);
        assertEquals("evt_deadletterjob", shown.getBillFormId());
        // Unlike the duration report, this link filters dead-letter jobs on the execution id
        // alone, with no state.
        assertEquals("executionid = 102", shown.getListFilterParameter().getFilter().toString());
    }
}
