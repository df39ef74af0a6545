/*
 * Tests the dead-letter exception list: preset filters, the record link, the same date and column
 * rules as the event log list, the bill button tips, and activation of dead letters one by one or
 * by subscription. setUp resets through Seeds, gives user 1 a permission on evt_deadletterjob and
 * opens the list under a home view. Tests then select rows, invoke operations and check
 * notifications, remaining rows, the raw dead-letter table and the forms shown.
 */
package kd.bos.bec.log;

import kd.bos.bec.TestData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

class ExceptionEvtsListPluginTest {
    private FormView home;
    private ListView list;

    @BeforeEach
    void setUp() {
        Seeds.reset();
        // Permission for user 1 on evt_deadletterjob; activateNeedsPermissionAndOneToHundredRows
        // switches to user 2, who is not granted it.
        PermissionServiceHelper.grant(1L, "0P2FWW95+QU6", "evt_deadletterjob", "1RG9K85FQ=HP");
        home = FormView.home("bec");
        list = Seeds.list(home, "evt_deadletterjob", null);
    }

    @AfterEach
    void tearDown() {
        Seeds.reset();
    }

    /**
     * The handler type is "h" plus the id, so rows can be told apart by it. businesskey names the
     * bill's key, and the bill entity is always evt_subscription.
     */
    private static void dead(long id, long subscription, String businesskey) {
        TestData.save("evt_deadletterjob", "id", id, "jobhandlertype", "h" + id, "createdate", "2024-03-01 00:00:00",
            "subscriptionid", subscription, "businesskey", businesskey, "entitynumber", "evt_subscription");
    }

    private FormShowParameter lastShown() {
        return home.shownForms().get(home.shownForms().size() - 1);
    }

    @Test
    void presetFiltersAndRecordLink() {
        dead(1L, 8L, "x");
        dead(2L, 8L, "x");
        // Only jobhandlertype narrows the rows: h2 keeps row 2, and the unknown key is ignored.
        list = Seeds.list(home, "evt_deadletterjob", Map.of("jobhandlertype", "h2", "nofield", "x"));
        list.search();
        assertEquals("异常信息", list.getFormShowParameter().getCaption());
        assertEquals(List.of(2L), Seeds.ids(list));

        // The link is on the id column; the opened form's handlertype_show field proves it is
        // record 2, in VIEW status.
        list.hyperLinkClick("id", 2L);
        BaseShowParameter shown = (BaseShowParameter) lastShown();
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals("h2", home.getView(shown.getPageId()).getModel().getValue("handlertype_show"));
    }

    @Test
    void filterRulesAsForTheEventLogList() {
        // A 95-day range plus one second, the same limit the event log list enforces.
        list.search(new QFilter("createdate", ">=", "2024-01-01 00:00:00")
            .and(new QFilter("createdate", "<=", "2024-04-05 00:00:01")));
        assertEquals(List.of("error: “操作时间”查询范围不能超过三个月。"), list.notifications());
        SchemeFilterColumn column = (SchemeFilterColumn) list.getSchemeFilterView().getFilterColumns().stream()
            .filter(c -> "createdate".equals(c.getFieldName())).findFirst().get();
        assertEquals(List.of("10", "11", "13", "24", "61", "63", "92"),
            column.getCompareTypes().stream().map(t -> t.getId()).toList());

        assertTrue(list.columns().contains("exceptionmessage"));
        RequestContext.get().setLang(Lang.en_US);
        assertFalse(Seeds.list(home, "evt_deadletterjob", null).columns().contains("exceptionmessage"));
    }

    @Test
    void billButtonOpensTheBillOnceWithTips() {
        Object bill = TestData.save("evt_subscription", "number", "S1").getPkValue();
        dead(1L, 8L, bill.toString());
        dead(2L, 8L, "404");
        // First click with nothing selected, then two rows, then row 2, whose businesskey 404
        // names no stored bill.
        list.itemClick("toolbarap", "btnbill");
        list.select(1L, 2L);
        list.itemClick("toolbarap", "btnbill");
        list.select(2L);
        list.itemClick("toolbarap", "btnbill");
        assertEquals(List.of("tip: 请先选择一行数据。", "tip: 已选择2行数据，请只选择一行。", "tip: 单据不存在"), list.notifications());

        list.select(1L);
        list.itemClick("toolbarap", "btnbill");
        FormShowParameter shown = lastShown();
        // Unlike the event log list, formId is not checked here; pkId comes from the dead letter's
        // businesskey and taskId is its id.
        assertEquals(List.of("wf_openbills", "事件订阅", bill.toString(), 1L),
            List.of(shown.getFormId(), shown.getCaption(), shown.getCustomParams().get("pkId"),
                shown.getCustomParams().get("taskId")));
        list.select(1L);
        list.itemClick("toolbarap", "btnbill");
        // The second click reuses the bill's page, so only the list and the bill have been shown.
        assertEquals(2, home.shownForms().size());
        assertTrue(((FormView) home.getView(shown.getPageId())).isActivated());
    }

    @Test
    void activateRevokesTheSelectedDeadLettersAndListsFailures() {
        dead(1L, 8L, "x");
        dead(2L, 8L, "x");
        // Id 3 does not exist. Row 1 is activated and leaves the list, id 3 fails with an error
        // naming it, and row 2 is untouched.
        list.select(1L, 3L);
        list.invokeOperation("baractivate");
        assertEquals(List.of("error: ID为3的任务激活失败。"), list.notifications());
        assertEquals(List.of(2L), Seeds.ids(list));
        // The operation log lists every selected id, including the one that failed.
        WfUtils.OpLog log = WfUtils.opLogs().get(WfUtils.opLogs().size() - 1);
        assertEquals("将异常Id[1,3]激活", log.description());
        assertTrue(list.getSelectedRows().isEmpty());

        list.select(2L);
        list.invokeOperation("baractivate");
        // Index 1 because the earlier error is still the first notification.
        assertEquals("success: 激活成功", list.notifications().get(1));
        assertEquals(List.of(), Seeds.ids(list));
    }

    @Test
    void activateNeedsPermissionAndOneToHundredRows() {
        dead(1L, 8L, "x");
        list.invokeOperation("baractivate");
        // 101 empty entries are one over the 100-row limit; the limit is checked before any row is
        // read.
        list.select(new Object[101]);
        list.invokeOperation("baractivate");
        // User 2 lacks the permission, so both single activation and activation by subscription
        // are refused.
        RequestContext.get().setUserId(2L);
        list.select(1L);
        list.invokeOperation("baractivate");
        list.invokeOperation("activates");

        assertEquals(List.of("tip: 请选择数据。", "tip: 最多选择100条数据。", "tip: 您没有“激活”权限。", "tip: 您没有“激活”权限。"),
            list.notifications());
        // Reads the table directly: row 1 was never activated.
        assertEquals(List.of(1L), Seeds.deadLetters());
        // Activation by subscription was refused before its dialog could open.
        assertEquals(1, home.shownForms().size());
    }

    @Test
    void activateBySubscriptionOpensTheDialogAndRefreshesOnSuccess() {
        Object subscription = TestData.save("evt_subscription", "number", "S1").getPkValue();
        // Row 1 belongs to the saved subscription and row 2 to subscription 8, so only row 1 is
        // activated by the dialog.
        dead(1L, (Long) subscription, "x");
        dead(2L, 8L, "x");
        list.search();
        list.invokeOperation("activates");
        // The dialog is shown from the list, not from home, and opens as a modal.
        FormShowParameter shown = list.shownForms().get(0);
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        FormView dialog = (FormView) list.getView(shown.getPageId());

        dialog.input("subscription", subscription);
        dialog.click("btnok");
        assertEquals(List.of("success: 按订阅激活成功。"), list.notifications());
        // After success the list is refreshed and shows only row 2.
        assertEquals(List.of(2L), Seeds.ids(list));
    }
}
