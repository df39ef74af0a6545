/*
 * Tests the dialog that picks subscriptions to record as abnormal: OK returns the chosen
 * subscriptions, deal option and explain and closes it, while missing fields or subscriptions
 * already recorded leave it open with a tip. Seeding records S01 in state 2 and S02 in state 1 and
 * leaves S03 free.
 */
package kd.bos.bec.rule.formplugin;

import static kd.bos.bec.rule.formplugin.EvtAbnormalSubsListPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;

class EvtAddAbnomalSubPluginTest {
    private long s1;
    private long s2;
    private long s3;
    private FormView dialog;

    @BeforeEach
    void seed() {
        EntityStore.clear();
        FormView.reset();
        s1 = save("evt_subscription", "number", "S01");
        s2 = save("evt_subscription", "number", "S02");
        s3 = save("evt_subscription", "number", "S03");
        save("evt_abnormalsubs", "subscriptionid", s1, "subscriptionnumber", "S01", "substate", "2");
        save("evt_abnormalsubs", "subscriptionid", s2, "subscriptionnumber", "S02", "substate", "1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_addabnomalsub");
        dialog = FormView.open(parameter);
    }

    @Test
    void okReturnsTheChosenSubscriptionsDealOptionAndExplain() {
        dialog.input("subscriptionid", new Object[] {s3});
        dialog.input("dealoption", "recordSub");
        dialog.input("explain", "频繁失败");
        dialog.click("btnok");
        // The explain text comes back as a LocaleString and the subscriptions as a list.
        assertEquals(Map.of("subscriptionid", List.of(s3), "dealoption", "recordSub", "explain", new LocaleString("频繁失败")),
            dialog.returnedData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void missingFieldsAndRecordedSubscriptionsAreRefused() {
        String recorded = "tip: 编码为[%s]的订阅已经在异常订阅列表中记录，无法新增，请先恢复异常订阅或重新选择事件订阅。";
        // Four OK clicks in turn: no deal option; no subscription; S01 and S02 with suspendSub,
        // where only S02 (state 1) is refused; S01 and S02 with recordSub, where both are refused
        // and listed as "S01,S02".
        dialog.input("subscriptionid", new Object[] {s3});
        dialog.click("btnok");
        dialog.input("dealoption", "suspendSub");
        dialog.input("subscriptionid", new Object[0]);
        dialog.click("btnok");
        dialog.input("subscriptionid", new Object[] {s1, s2});
        dialog.click("btnok");
        dialog.input("dealoption", "recordSub");
        dialog.click("btnok");
        assertEquals(List.of("tip: 请录入必录字段。", "tip: 请录入必录字段。", String.format(recorded, "S02"),
            String.format(recorded, "S01,S02")), dialog.notifications());
        assertNull(dialog.returnedData());
        assertFalse(dialog.isClosed());

        // With suspendSub, S01 in state 2 is accepted alongside the free S03, and the dialog
        // returns both and closes.
        dialog.input("subscriptionid", new Object[] {s1, s3});
        dialog.input("dealoption", "suspendSub");
        dialog.click("btnok");
        assertEquals(List.of(s1, s3), ((Map<?, ?>) dialog.returnedData()).get("subscriptionid"));
        assertTrue(dialog.isClosed());
    }
}
