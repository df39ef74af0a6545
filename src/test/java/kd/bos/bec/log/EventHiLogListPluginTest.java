/*
 * Checks the history job list: a created-date search over at most seven days lists jobs newest
 * first with the executor address partly masked. A wider range is refused with an error and an
 * empty list. Clicking a business key opens that job's record.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class EventHiLogListPluginTest {

    private static QFilter created(String from, String to) {
        // Both bounds are inclusive, so the span is measured from the first bound to the second.
        return new QFilter("createdate", ">=", from).and(new QFilter("createdate", "<=", to));
    }

    @Test
    void weekRangeListsNewestFirstAndLinksOpenTheHistoryRecord() {
        Seeds.reset();
        Seeds.job("evt_hijob", 1L, "10.1.2.3", "2024-03-01 00:00:00");
        Seeds.job("evt_hijob", 2L, "10.1.2.4", "2024-03-02 00:00:00");
        FormView home = FormView.home("bec");
        ListView list = Seeds.list(home, "evt_hijob", null);

        list.search(created("2024-03-01 00:00:00", "2024-03-08 00:00:00"));
        assertEquals(List.of(2L, 1L), Seeds.ids(list));
        // Only the last octet of the address stays visible.
        assertEquals("10.*.*.4", list.rows().get(0).get("executor"));

        // One second past seven days is already too wide.
        list.search(created("2024-03-01 00:00:00", "2024-03-08 00:00:01"));
        assertEquals(List.of("error: 执行时间查询范围不能超过7天。"), list.notifications());
        assertEquals(List.of(), Seeds.ids(list));

        list.hyperLinkClick("businesskey", 2L);
        FormShowParameter shown = home.shownForms().get(1);
        assertEquals("evt_hijob", shown.getFormId());
        assertEquals(2L, home.getView(shown.getPageId()).getModel().getValue("id"));
    }
}
