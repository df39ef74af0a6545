/*
 * Drives the queue configuration dialog evt_queue_config_edit in its three modes, chosen by the
 * custom param type: addevent, addqueue and deletequeue. Each test starts from two apps (hr and
 * fi) and three events, two of hr and one of fi. It also has an empty public normal queue, a
 * public urgent queue holding one hr event and one fi event, and a marker under bec_evtqueue in
 * the workflow cache. A successful OK must change the stored queues, return a code, close the
 * dialog and clear that entry. A refusal must show a tip and change none of these.
 */
package kd.bos.bec.devops.formplugin;

import static kd.bos.bec.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EventQueueConfigAddPluginTest {
    static final long NORMAL = 1901635425638819840L;
    static final long URGENT = 1901635369443534848L;
    /**
     * This is the cache and key that a successful change is expected to clear, the same key as
     * EvtCacheHelper.EVTQUEUE.
     */
    static final DistributeSessionlessCache CACHE =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", null);

    DynamicObject hr;
    DynamicObject fi;
    DynamicObject e1;
    DynamicObject e2;
    DynamicObject e3;


    /**
     * Saves a queue with one entry row per given event and returns its key. Tests that pass 0 as
     * the id use the returned key rather than 0.
     */
    static long queue(long id, String name, String type, String appnum, DynamicObject... events) {
        DynamicObject queue = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_queue_config"));
        queue.set("id", id);
        queue.set("name", name);
        queue.set("type", type);
        queue.set("appnum", appnum);
        for (DynamicObject event : events) {
            queue.getDynamicObjectCollection("entryentity").addNew().set("event", event);
        }
        return (Long) SaveServiceHelper.save(new DynamicObject[] {queue})[0].getPkValue();
    }

    static List<Object> events(long queueId) {
        return BusinessDataServiceHelper.loadSingle(queueId, "evt_queue_config").getDynamicObjectCollection("entryentity")
            .stream().map(e -> e.getDynamicObject("event").getPkValue()).collect(Collectors.toList());
    }

    static FormView open(String type) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_queue_config_edit");
        parameter.setCustomParam("type", type);
        return FormView.open(parameter);
    }

    static int queueCount() {
        // Counts queues of every type, public and per-app alike.
        return BusinessDataServiceHelper.load("evt_queue_config", "id", null).length;
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        FormView.reset();
        hr = save("bos_devportal_bizapp", "id", "app1", "number", "hr");
        fi = save("bos_devportal_bizapp", "id", "app2", "number", "fi");
        e1 = save("evt_event", "number", "hr_a", "source", hr);
        e2 = save("evt_event", "number", "hr_b", "source", hr);
        e3 = save("evt_event", "number", "fi_a", "source", fi);
        queue(NORMAL, "公共队列", "normal", null);
        queue(URGENT, "公共快队列", "urgent", null, e1, e3);
        CACHE.put("bec_evtqueue", "cached");
    }

    @Test
    void addEventMovesTheEventIntoTheChosenQueue() {
        FormView dialog = open("addevent");
        ComboEdit queues = dialog.getControl("queuetype");
        assertEquals(List.of("公共队列", "公共快队列"),
            queues.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        // The app field is hidden when adding an event.
        assertFalse(dialog.isVisible("app"));

        dialog.input("queuetype", String.valueOf(NORMAL));
        dialog.input("event", e1.getPkValue());
        dialog.click("btnok");

        // e1 is moved, not copied: it is gone from the urgent queue.
        assertEquals(List.of(e1.getPkValue()), events(NORMAL));
        assertEquals(List.of(e3.getPkValue()), events(URGENT));
        // addevent returns "1", addqueue returns "2" and deletequeue returns "3".
        assertEquals("1", dialog.returnedData());
        assertTrue(dialog.isClosed());
        assertNull(CACHE.get("bec_evtqueue"));
    }

    @Test
    void addEventRefusals() {
        // An hr app queue means e2, an hr event, cannot be moved to the public urgent queue.
        long hrQueue = queue(0L, "hr_快队列", "urgent", "hr");
        FormView dialog = open("addevent");
        // Each OK tests one case in order: no queue, no event, e1 already in the urgent queue,
        // then e2 whose app has its own queue. These give the first four tips below.
        dialog.click("btnok");
        dialog.input("queuetype", String.valueOf(URGENT));
        dialog.click("btnok");
        dialog.input("event", e1.getPkValue());
        dialog.click("btnok");
        dialog.input("event", e2.getPkValue());
        dialog.click("btnok");
        // Filling the hr queue to eight events, using events of no app, sets up the per-queue
        // limit for the last OK.
        for (int i = 0; i < 8; i++) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(hrQueue, "evt_queue_config");
            full.getDynamicObjectCollection("entryentity").addNew().set("event", save("evt_event", "number", "x" + i));
            SaveServiceHelper.save(new DynamicObject[] {full});
        }
        dialog.input("queuetype", String.valueOf(hrQueue));
        dialog.input("event", e2.getPkValue());
        dialog.click("btnok");

        assertEquals(List.of("tip: 请选择“队列”。", "tip: 请选择“事件”。", "tip: 请勿重复添加事件。",
            "tip: 该事件所属应用已经存在分应用队列，不支持移动到公共快队列，请重新选择。", "tip: 单个快队列最多支持添加8个事件。"),
            dialog.notifications());
        // None of the refused OKs moved an event, returned data or cleared the cache.
        assertEquals(List.of(e1.getPkValue(), e3.getPkValue()), events(URGENT));
        assertEquals(8, events(hrQueue).size());
        assertNull(dialog.returnedData());
        assertEquals("cached", CACHE.get("bec_evtqueue"));
    }

    @Test
    void addQueueCreatesTheAppQueueWithItsEvents() {
        FormView dialog = open("addqueue");
        dialog.input("app", "app1");
        dialog.click("btnok");

        DynamicObject created = BusinessDataServiceHelper.loadSingle("evt_queue_config", "id",
            new QFilter[] {new QFilter("appnum", "=", "hr")});
        // The new queue's number and name are built from the app number "hr", and it is an urgent
        // queue.
        assertEquals("hr##kd.bos.bec.engine.job_queue_urgent", created.getString("number"));
        assertEquals("hr_快队列", created.getString("name"));
        assertEquals("urgent", created.getString("type"));
        // Only e1 moves into it, since it is the hr event that sat in the public urgent queue. e2
        // was in no queue, and e3 belongs to fi.
        assertEquals(List.of(e1.getPkValue()), events((Long) created.getPkValue()));
        assertEquals(List.of(e3.getPkValue()), events(URGENT));
        assertEquals("2", dialog.returnedData());
        assertTrue(dialog.isClosed());
        assertNull(CACHE.get("bec_evtqueue"));
    }

    @Test
    void addQueueRefusals() {
        // The WFTask app is refused with the tip about apps under the workflow service.
        save("bos_devportal_bizapp", "id", "app9", "number", "WFTask");
        queue(0L, "hr_快队列", "urgent", "hr");
        FormView dialog = open("addqueue");
        dialog.click("btnok");
        dialog.input("app", "app9");
        dialog.click("btnok");
        dialog.input("app", "app1");
        dialog.click("btnok");
        // The hr queue plus these nine make ten app queues, which is the limit, so fi is refused.
        // With the two public queues, that makes the 12 counted below.
        for (int i = 0; i < 9; i++) {
            queue(0L, "q" + i, "urgent", "q" + i);
        }
        dialog.input("app", "app2");
        dialog.click("btnok");

        assertEquals(List.of("tip: 请添加业务应用。", "tip: 流程服务下的应用不支持创建分应用队列。", "tip: 请勿重复添加该队列。",
            "tip: 最多允许添加10个应用队列。"), dialog.notifications());
        assertEquals(12, queueCount());
        assertEquals(List.of(e1.getPkValue(), e3.getPkValue()), events(URGENT));
        assertNull(dialog.returnedData());
    }

    @Test
    void deleteQueueDeletesTheChosenAppQueues() {
        queue(0L, "hr_快队列", "urgent", "hr");
        long fiQueue = queue(0L, "fi_快队列", "urgent", "fi");
        // OK with nothing chosen only shows a tip and keeps all four queues.
        FormView empty = open("deletequeue");
        empty.click("btnok");
        assertEquals(List.of("tip: 请选择“业务应用”。"), empty.notifications());
        assertEquals(4, queueCount());

        FormView dialog = open("deletequeue");
        ComboEdit apps = dialog.getControl("apps");
        // Only apps that have an app queue are offered, since the public queues have no app.
        assertEquals(Set.of("hr", "fi"), apps.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toSet()));
        // The multi-select value wraps its item numbers in commas.
        dialog.input("apps", ",hr,");
        dialog.click("btnok");

        assertEquals(Set.of(NORMAL, URGENT, fiQueue), QueryServiceHelper.query("evt_queue_config", "id", null).stream()
            .map(r -> r.getLong("id")).collect(Collectors.toSet()));
        assertEquals("3", dialog.returnedData());
        assertTrue(dialog.isClosed());
        assertNull(CACHE.get("bec_evtqueue"));
    }

    @Test
    void eventPickOfAnAppQueueListsThatAppsEventsAndQueueChangeClearsTheEvent() {
        long hrQueue = queue(0L, "hr_快队列", "urgent", "hr");
        long fiQueue = queue(0L, "fi_快队列", "urgent", "fi");
        FormView dialog = open("addevent");
        // before a queue is chosen the pick lists every event and the dialog stays open
        assertNull(dialog.f7("event").getListFilterParameter().getFilter());
        assertFalse(dialog.isClosed());
        dialog.input("queuetype", String.valueOf(hrQueue));
        // Once the hr app queue is chosen, the pick is filtered to that app's events, e1 and e2.
        QFilter filter = dialog.f7("event").getListFilterParameter().getFilter();
        assertEquals(List.of(e1.getPkValue(), e2.getPkValue()), QueryServiceHelper.query("evt_event", "id",
            new QFilter[] {filter}).stream().map(r -> r.get("id")).collect(Collectors.toList()));

        dialog.input("event", e1.getPkValue());
        // Switching to the public urgent queue drops the filter but keeps e1.
        dialog.input("queuetype", String.valueOf(URGENT));
        assertNull(dialog.f7("event").getListFilterParameter().getFilter());
        assertEquals(e1.getPkValue(), ((DynamicObject) dialog.getModel().getValue("event")).getPkValue());
        // Switching to the fi app queue clears e1, which is not a fi event.
        dialog.input("queuetype", String.valueOf(fiQueue));
        assertNull(dialog.getModel().getValue("event"));
    }
}
