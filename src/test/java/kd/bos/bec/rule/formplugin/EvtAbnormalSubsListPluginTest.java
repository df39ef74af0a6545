/*
 * Tests the abnormal subscription list: adding records through its dialog, relieving records into
 * the history table, enabling buttons by the selected rows' state, and opening instance and
 * history lists for one selected subscription. Each test starts from three subscriptions, S01 and
 * S02 recorded as abnormal in states 1 and 2 and S03 not recorded, with the list already searched.
 */
package kd.bos.bec.rule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EvtAbnormalSubsListPluginTest {
    /**
     * Primary keys of subscriptions S01, S02 and S03.
     */
    private long s1;
    private long s2;
    private long s3;
    /**
     * Primary keys of the abnormal records for S01 and S02.
     */
    private long a1;
    private long a2;
    private ListView list;

    /**
     * Takes alternating field names and values; an odd count would index past the end. The saved
     * key must be a Long for the cast to hold.
     */
    static long save(String entity, Object... values) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return (Long) SaveServiceHelper.save(new DynamicObject[] {object})[0].getPkValue();
    }

    @BeforeEach
    void seed() {
        EntityStore.clear();
        FormView.reset();
        s1 = save("evt_subscription", "number", "S01");
        s2 = save("evt_subscription", "number", "S02");
        s3 = save("evt_subscription", "number", "S03");
        // a1 is in state 1 with a deal option and an explain text; a2 is in state 2 with neither.
        a1 = save("evt_abnormalsubs", "subscriptionid", s1, "subscriptionnumber", "S01", "substate", "1",
            "dealoption", "recordSub", "explain", new LocaleString("失败率过高"));
        a2 = save("evt_abnormalsubs", "subscriptionid", s2, "subscriptionnumber", "S02", "substate", "2");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_abnormalsubs");
        list = (ListView) FormView.open(parameter);
        list.search();
    }

    private static List<Long> ids(ListView view, String field) {
        // Runs the view's search again instead of reading its current rows, so it sees the data
        // after an operation.
        return view.search().stream().map(r -> r.getLong(field)).toList();
    }

    @Test
    void addedSubscriptionIsRecordedAndListed() {
        list.invokeOperation("addabnormalsub");
        FormView dialog = (FormView) list.getView(list.shownForms().get(0).getPageId());
        // The subscription field takes an array, one entry per chosen subscription.
        dialog.input("subscriptionid", new Object[] {s3});
        dialog.input("dealoption", "suspendSub");
        dialog.input("explain", "频繁失败");
        dialog.click("btnok");

        assertEquals(List.of("success: 添加异常订阅成功。"), list.notifications());
        DynamicObject added = QueryServiceHelper.queryOne("evt_abnormalsubs", "subscriptionnumber,substate,dealoption,explain",
            new QFilter[] {new QFilter("subscriptionid", "=", s3)});
        // The new record gets state 1 and the subscription's number, and it appears in the list as
        // a third row.
        assertEquals(List.of("S03", "1", "suspendSub", "频繁失败"), List.of(added.getString("subscriptionnumber"),
            added.getString("substate"), added.getString("dealoption"), added.getString("explain")));
        assertEquals(3, list.rows().size());
    }

    @Test
    void relieveMovesTheSelectedRecordsToTheHistory() {
        list.select(a1);
        list.invokeOperation("abnormalsubrelieve");
        assertEquals(List.of("success: 恢复异常订阅成功。"), list.notifications());
        assertEquals(List.of(s2), ids(list, "subscriptionid"));
        DynamicObject history = QueryServiceHelper.queryOne("evt_hiabnormalsubs", "subscriptionid,explain", null);
        // The history record keeps the subscription and the explain text; its subscriptionid is
        // read back as a string.
        assertEquals(List.of(String.valueOf(s1), "失败率过高"), List.of(history.getString("subscriptionid"), history.getString("explain")));

        // The selection was cleared by the first relieve, so this call only tips and the one
        // remaining record stays.
        list.invokeOperation("abnormalsubrelieve");
        assertEquals("tip: 请选择要执行的数据。", list.notifications().get(1));
        assertEquals(1, QueryServiceHelper.query("evt_abnormalsubs", "id", null).size());
    }

    @Test
    void selectionDecidesWhichButtonsAreEnabled() {
        // Two rows disable both buttons. State 2 allows only viewing instances, state 1 allows
        // both, and the later check shows state 0 disables viewing.
        list.select(a1, a2);
        assertEquals(List.of(false, false), List.of(list.isEnabled("bar_relieve"), list.isEnabled("bar_viewinst")));
        list.select(a2);
        assertEquals(List.of(false, true), List.of(list.isEnabled("bar_relieve"), list.isEnabled("bar_viewinst")));
        list.select(a1);
        assertEquals(List.of(true, true), List.of(list.isEnabled("bar_relieve"), list.isEnabled("bar_viewinst")));
        assertTrue(list.notifications().isEmpty());
        list.select(save("evt_abnormalsubs", "subscriptionid", s3, "substate", "0"));
        assertFalse(list.isEnabled("bar_viewinst"));

        // No record has key -5, so selecting it gives the stale-data tip.
        list.select(-5L);
        assertEquals(List.of("tip: 所选数据已不存在，请刷新列表。"), list.notifications());
    }

    @Test
    void viewOpensTheListsOfTheSelectedSubscriptionInATabAndReusesIt() {
        // Instances for both subscriptions and history for both exist, so the filters must pick
        // S01's rows alone.
        save("evt_abnormalinstance", "executionid", s1);
        save("evt_abnormalinstance", "executionid", s2);
        save("evt_hiabnormalsubs", "subscriptionid", s2);
        save("evt_hiabnormalsubs", "subscriptionid", s1);
        list.select(a1);
        list.invokeOperation("abnormalsubviewinst");
        ListShowParameter shown = (ListShowParameter) list.shownForms().get(0);
        assertEquals(List.of("evt_abnormalinstance", ShowType.MainNewTabPage),
            List.of(shown.getBillFormId(), shown.getOpenStyle().getShowType()));
        ListView tab = (ListView) list.getView(shown.getPageId());
        // The instance list is filtered to executionid equal to S01's key.
        assertEquals(List.of(s1), ids(tab, "executionid"));

        // The same call again activates the tab already open instead of showing a second one.
        list.invokeOperation("abnormalsubviewinst");
        assertEquals(1, list.shownForms().size());
        assertTrue(tab.isActivated());

        list.invokeOperation("abnormalsubviewhistory");
        shown = (ListShowParameter) list.shownForms().get(1);
        assertEquals("evt_hiabnormalsubs", shown.getBillFormId());
        assertEquals(List.of(s1), ids((ListView) list.getView(shown.getPageId()), "subscriptionid"));
        // Opening the history a second time leaves the instance tab open.
        list.invokeOperation("abnormalsubviewhistory");
        assertFalse(tab.isClosed());

        list.select(a1, a2);
        // Two rows selected: tip only, and no third form is shown.
        list.invokeOperation("abnormalsubviewhistory");
        assertEquals(List.of("tip: 请选择一条数据。"), list.notifications());
        assertEquals(2, list.shownForms().size());
    }
}
