/*
 * Tests the event log list as a user drives it: preset filters, choosing between the running and
 * history job tables by the run state in the filter, paging, masked executor addresses, the
 * three-month date limit, the exception message column, the row link, the bill button and delete.
 * Each test starts from a clean store via Seeds, opens the list under a home view, searches with
 * QFilter conditions built by the two helpers, then checks the rows, the notifications, and the
 * forms opened on the home view.
 */
package kd.bos.bec.log;

import kd.bos.bec.TestData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

class EventLogListPluginTest {
    /**
     * Host view that every list and form in these tests is shown under; its shownForms also counts
     * the list itself, so a size of 1 means only the list was opened.
     */
    private FormView home;
    private ListView list;

    @AfterEach
    void tearDown() {
        Seeds.reset();
    }

    @BeforeEach
    void setUp() {
        // Reset before opening the list, so the list is built with zh_CN, user 1 and the
        // multi-language log setting off, whatever an earlier test changed.
        Seeds.reset();
        home = FormView.home("bec");
        list = Seeds.list(home, "evt_job", null);
    }

    /**
     * The run state condition: its value is an entity number, evt_job or evt_hijob, and it chooses
     * which table the list reads.
     */
    private static QFilter state(String entity) {
        return new QFilter("jobstate", "=", entity);
    }

    /**
     * Both bounds are inclusive, so the exact span of the range is what the three-month check
     * measures.
     */
    private static QFilter created(String from, String to) {
        return new QFilter("createdate", ">=", from).and(new QFilter("createdate", "<=", to));
    }

    @Test
    void dataParamPresetsFiltersOnLogFieldsOnly() {
        TestData.save("evt_job", "id", 1L, "businesskey", "B1");
        TestData.save("evt_job", "id", 2L, "businesskey", "B2");
        // The preset data holds one log field and one unknown key; only businesskey narrows the
        // rows, so B2 is dropped and the unknown key is ignored.
        list = Seeds.list(home, "evt_job", Map.of("businesskey", "B1", "nofield", "x"));
        list.search(state("evt_job"));

        assertEquals("事件日志", list.getFormShowParameter().getCaption());
        assertEquals(List.of(1L), Seeds.ids(list));
    }

    @Test
    void runStateChoosesTheTableAndPagesNewestFirstWithMaskedIps() {
        for (int i = 1; i <= 21; i++) {
            Seeds.job("evt_job", i, "10.1.2." + i, "2024-03-01 10:" + (10 + i) + ":00");
        }
        // A history job that must not appear while the run state is evt_job.
        Seeds.job("evt_hijob", 99L, "10.0.0.9", "2024-03-02 00:00:00");

        list.search(state("evt_job"));
        // The page size is 20: 21 rows give a first page of ids 21 down to 2, and realCount still
        // reports all 21.
        assertEquals(20, list.rows().size());
        assertEquals(21, list.realCount());
        assertEquals(21L, list.rows().get(0).get("id"));
        assertEquals("10.*.*.21", list.rows().get(0).get("executor"));
        // Page 1 is the second page and holds only the oldest row, id 1.
        assertEquals(1L, list.page(1).get(0).get("id"));

        // the run state may come nested in another condition of the filter panel
        list.search(created("2024-03-01 00:00:00", "2024-03-31 00:00:00").and(state("evt_hijob")));
        assertEquals(List.of(99L), Seeds.ids(list));
        assertEquals(1, list.realCount());
        assertTrue(list.notifications().isEmpty());
    }

    @Test
    void withoutAValidRunStateTheListIsEmptyWithATip() {
        Seeds.job("evt_hijob", 1L, "10.0.0.1", "2024-03-01 00:00:00");
        // Three searches with no usable run state: none at all, a value that is not one of the two
        // job entities, and a not-equal compare. Each adds the same tip, and the seeded history
        // row is never listed.
        list.search();
        list.search(state("evt_log"));
        list.search(new QFilter("jobstate", "<>", "evt_job"));

        assertEquals(List.of(), Seeds.ids(list));
        assertEquals(0, list.realCount());
        assertEquals(List.of("tip: 请选择“事件运行状态”。", "tip: 请选择“事件运行状态”。", "tip: 请选择“事件运行状态”。"),
            list.notifications());
    }

    @Test
    void createdateRangeIsLimitedToThreeMonthsWithItsCompareTypes() {
        Seeds.job("evt_job", 1L, "10.0.0.1", "2024-03-01 00:00:00");
        // 2024-01-01 to 2024-04-05 is 31 + 29 + 31 + 4 = 95 days and is accepted; one second more
        // is refused with an error and no rows.
        list.search(state("evt_job"), created("2024-01-01 00:00:00", "2024-04-05 00:00:00"));
        assertEquals(List.of(1L), Seeds.ids(list));

        list.search(state("evt_job"), created("2024-01-01 00:00:00", "2024-04-05 00:00:01"));
        assertEquals(List.of("error: “操作时间”查询范围不能超过三个月。"), list.notifications());
        assertEquals(List.of(), Seeds.ids(list));

        SchemeFilterColumn column = (SchemeFilterColumn) list.getSchemeFilterView().getFilterColumns().stream()
            .filter(c -> "createdate".equals(c.getFieldName())).findFirst().get();
        // The createdate filter column offers exactly these seven compare type ids, in this order.
        assertEquals(List.of("10", "11", "13", "24", "61", "63", "92"),
            column.getCompareTypes().stream().map(t -> t.getId()).toList());
    }

    @Test
    void exceptionMessageColumnOnlyForChineseOrMultiLanguageLogs() {
        assertTrue(list.columns().contains("exceptionmessage"));
        // The language stays en_US for the rest of the test and is put back by tearDown. The
        // column is hidden for en_US until the multi-language log setting is turned on.
        RequestContext.get().setLang(Lang.en_US);
        assertFalse(Seeds.list(home, "evt_job", null).columns().contains("exceptionmessage"));
        WfConfigurationUtil.setEnableShowMutiLangLog(true);
        assertTrue(Seeds.list(home, "evt_job", null).columns().contains("exceptionmessage"));
    }

    @Test
    void rowLinkOpensTheLogRecordInTheAppTab() {
        Seeds.job("evt_hijob", 5L, "10.0.0.1", "2024-03-01 00:00:00");
        list.search(state("evt_hijob"));
        // Clicking the businesskey link of row 5 opens the evt_hijob form for that record in VIEW
        // status.
        list.hyperLinkClick("businesskey", 5L);

        BaseShowParameter shown = (BaseShowParameter) last(home.shownForms());
        assertEquals("evt_hijob", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(5L, home.getView(shown.getPageId()).getModel().getValue("id"));
    }

    @Test
    void billButtonOpensTheBillOnceThenBringsItsTabForward() {
        Object bill = TestData.save("evt_subscription", "number", "S1").getPkValue();
        // The bill button reads t_evt_jobrecord: fbusinesskey holds the bill's primary key and
        // fentitynumber the bill's entity.
        Seeds.sql("INSERT INTO t_evt_jobrecord (fid, fbusinesskey, fentitynumber) VALUES (?, ?, ?)", 1L,
            bill.toString(), "evt_subscription");
        // Row 1 is selected without a search; the bill button works from the selection and the
        // record table alone.
        list.select(1L);
        list.itemClick("toolbarap", "btnbill");

        FormShowParameter shown = last(home.shownForms());
        // The bill opens through wf_openbills, captioned with the bill entity's name, with the
        // bill key, the entity and the log id passed as pkId, formId and taskId.
        assertEquals(List.of("wf_openbills", "事件订阅", bill.toString(), "evt_subscription", 1L),
            List.of(shown.getFormId(), shown.getCaption(), shown.getCustomParams().get("pkId"),
                shown.getCustomParams().get("formId"), shown.getCustomParams().get("taskId")));

        list.select(1L);
        list.itemClick("toolbarap", "btnbill");
        // The second click opens nothing new; it activates the bill's existing page, and the
        // selection is cleared after the click.
        assertEquals(2, home.shownForms().size());
        assertTrue(((FormView) home.getView(shown.getPageId())).isActivated());
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void billButtonTipsForSelectionAndMissingBill() {
        Object bill = TestData.save("evt_subscription", "number", "S1").getPkValue();
        // the history record is read first: it names a bill that is not stored
        Seeds.sql("INSERT INTO t_evt_hijobrecord (fid, fbusinesskey, fentitynumber) VALUES (2, '404', 'evt_subscription')");
        Seeds.sql("INSERT INTO t_evt_jobrecord (fid, fbusinesskey, fentitynumber) VALUES (2, ?, 'evt_subscription')",
            bill.toString());
        // Three clicks in turn: no row selected, two rows selected, then row 2, whose history
        // record names bill 404. The third click gives the missing-bill tip even though the
        // running record names a stored bill.
        list.select();
        list.itemClick("toolbarap", "btnbill");
        list.select(1L, 2L);
        list.itemClick("toolbarap", "btnbill");
        list.select(2L);
        list.itemClick("toolbarap", "btnbill");

        assertEquals(List.of("tip: 请先选择一行数据。", "tip: 已选择2行数据，请只选择一行。", "tip: 单据不存在"), list.notifications());
        // Only the list was shown, so none of the three clicks opened a form.
        assertEquals(1, home.shownForms().size());
    }

    @Test
    void deleteRemovesSelectedLogsFromBothTables() {
        Seeds.job("evt_job", 1L, "10.0.0.1", "2024-03-01 00:00:00");
        Seeds.job("evt_job", 3L, "10.0.0.3", "2024-03-01 00:00:00");
        Seeds.job("evt_hijob", 2L, "10.0.0.2", "2024-03-01 00:00:00");
        list.search(state("evt_job"));
        // Row 2 exists only in evt_hijob, yet deleting from the evt_job list removes it together
        // with row 1.
        list.select(1L, 2L);
        list.invokeOperation("delete");

        assertEquals(List.of("success: 删除成功。"), list.notifications());
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(List.of(3L), Seeds.ids(list));
        // The history table is now empty.
        assertNull(QueryServiceHelper.queryOne("evt_hijob", "id", null));

        // without a run state the list shows the history table, and delete reads it too
        Seeds.job("evt_hijob", 4L, "10.0.0.4", "2024-03-01 00:00:00");
        // A fresh list, so the earlier run state no longer applies to the search.
        list = Seeds.list(home, "evt_job", null);
        list.search(created("2024-03-01 00:00:00", "2024-03-31 00:00:00"));
        list.select(4L);
        list.invokeOperation("delete");
        assertEquals(List.of("success: 删除成功。"), list.notifications());
        assertEquals(List.of(), Seeds.ids(list));
    }

    /**
     * The most recently shown form; callers must have shown at least one.
     */
    private static FormShowParameter last(List<FormShowParameter> shown) {
        return shown.get(shown.size() - 1);
    }
}
