/*
 * Drives the exception whitelist rule dialog through FormView and checks what it writes to the
 * subscription's whitelist config. Each test starts from a fresh store with two services and two
 * subscriptions, plus one config that shares subscription s1's id and holds a single type 1 rule.
 * rules() reloads that config, so assertions see persisted rows rather than the dialog's model.
 * Opening with no ids adds a rule, and opening with the config id and entry id edits it. Both
 * paths are checked to remove the two whitelist keys seeded in CACHE, while refused inputs leave
 * the stored rule count unchanged and the dialog open.
 */
package kd.bos.bec.devops.formplugin;

import static kd.bos.bec.devops.formplugin.EventQueueConfigAddPluginTest.CACHE;
import static kd.bos.bec.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EvtExceptionWhitePluginTest {
    Long subId;
    Long entryId;

    /**
     * Passes the config id and the rule's entry id as custom params; null for both opens the
     * dialog in add mode, as the add and refusal tests do.
     */
    static FormView open(Long id, Long entryId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_whitelist_edit");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("entryId", entryId);
        return FormView.open(parameter);
    }

    DynamicObjectCollection rules() {
        // Loads from the store on every call, so a count taken after btnok shows what the save
        // wrote; subId is also the config's primary key.
        return BusinessDataServiceHelper.loadSingle(subId, "evt_whitelist_config").getDynamicObjectCollection("entryentity");
    }

    @BeforeEach
    void setUp() {
        // Clearing the entity store and the open views keeps rows and notifications from one test
        // out of the next.
        EntityStore.clear();
        FormView.reset();
        DynamicObject service = save("evt_service", "id", 904236026388547584L, "number", "msg");
        subId = (Long) save("evt_subscription", "number", "s1", "service", service).getPkValue();
        save("evt_subscription", "number", "s2", "service", save("evt_service", "id", 5L, "number", "op"));
        // The config takes subscription s1's id, which is how both rules() and the dialog's id
        // param find it.
        DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_whitelist_config"));
        config.set("id", subId);
        DynamicObject rule = config.getDynamicObjectCollection("entryentity").addNew();
        rule.set("type", "1");
        rule.set("content", LocaleString.fromMap(Map.of("zh_CN", "超时")));
        SaveServiceHelper.save(new DynamicObject[] {config});
        // The entry id exists only after the save assigns it, so it is read back from the store
        // instead of from the unsaved rule object.
        entryId = (Long) rules().get(0).getPkValue();
    }

    @Test
    void newRuleIsStoredInTheSubscriptionsEntry() {
        // Both the shared key and the per-subscription key are seeded, so the final assertions
        // show the save removed each one.
        CACHE.put("bec_whitelist", "cached");
        CACHE.put("bec_whitelist_" + subId, "cached");
        FormView dialog = open(null, null);
        dialog.input("subscription", subId);
        dialog.input("type", "1");
        dialog.input("content", Map.of("zh_CN", "连接拒绝", "en_US", "refused"));
        dialog.click("btnok");

        // Index 1 because the setUp rule stays at index 0; the appended rule gets status 0, and
        // the dialog returns 1 and closes.
        DynamicObject added = rules().get(1);
        assertEquals("1", added.getString("type"));
        assertEquals(Map.of("zh_CN", "连接拒绝", "en_US", "refused"), added.getLocaleString("content"));
        assertEquals("0", added.getString("status"));
        assertEquals("1", dialog.returnedData());
        assertTrue(dialog.isClosed());
        assertNull(CACHE.get("bec_whitelist"));
        assertNull(CACHE.get("bec_whitelist_" + subId));
    }

    @Test
    void openedWithARuleItShowsAndUpdatesIt() {
        CACHE.put("bec_whitelist", "cached");
        CACHE.put("bec_whitelist_" + subId, "cached");
        FormView dialog = open(subId, entryId);
        assertEquals("s1", ((DynamicObject) dialog.getModel().getValue("subscription")).getString("number"));
        assertEquals("1", dialog.getModel().getValue("type"));
        assertEquals("超时", dialog.getModel().getValue("content").toString());

        dialog.input("content", Map.of("zh_CN", "超时", "en_US", "timed out"));
        dialog.click("btnok");

        assertEquals(1, rules().size());
        assertEquals(Map.of("zh_CN", "超时", "en_US", "timed out"), rules().get(0).getLocaleString("content"));
        assertEquals("1", dialog.returnedData());
        assertNull(CACHE.get("bec_whitelist"));
        assertNull(CACHE.get("bec_whitelist_" + subId));
    }

    @Test
    void refusalsSaveNothing() {
        // Four btnok clicks, each refused for its own reason in order: no subscription, no
        // content, blank content, then a rule whose type and zh_CN text match the stored type 1
        // rule.
        FormView dialog = open(null, null);
        dialog.click("btnok");
        dialog.input("subscription", subId);
        dialog.click("btnok");
        // A single space is treated as no content and gives the same tip as the empty case.
        dialog.input("content", " ");
        dialog.click("btnok");
        dialog.input("type", "1");
        // This is still reported as a duplicate even though it adds an en_US text that the stored
        // rule lacks and lists the locales in a different order.
        dialog.input("content", Map.of("en_US", "other", "zh_CN", "超时"));
        dialog.click("btnok");

        assertEquals(List.of("tip: 请选择“事件订阅”。", "tip: 请填写匹配内容。", "tip: 请填写匹配内容。", "tip: 存在相同异常，请修改配置。"),
            dialog.notifications());
        assertEquals(1, rules().size());
        assertFalse(dialog.isClosed());

        // Changing only the type to 2 makes the same content distinct, so this save goes through
        // and adds a second rule.
        dialog.input("type", "2");
        dialog.click("btnok");
        assertEquals(2, rules().size());
    }

    @Test
    void subscriptionPickListsOnlyTheWhitelistServicesSubscriptions() {
        // The F7 filter is run as a real query: of s1 and s2, only s1, whose service has the id
        // saved in setUp, passes, and s2 with service id 5 is left out.
        QFilter filter = open(null, null).f7("subscription").getListFilterParameter().getFilter();
        assertEquals(List.of(subId), QueryServiceHelper.query("evt_subscription", "id", new QFilter[] {filter})
            .stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }
}
