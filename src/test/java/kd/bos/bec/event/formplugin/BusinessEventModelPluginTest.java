/*
 * Tests the business event edit form for custom and cosmic events and provides static helpers that
 * other test classes import. reset clears the store and views and creates home, the parent that
 * most tests open the form under. Opening without a parent gives a standalone form, and later
 * tests show that it behaves differently. event and row write records straight to the store,
 * bypassing the form, to set up preset, subscribed or already-parameterised events. The tests
 * cover the save path, including number and parameter code checks, locks and cache clearing, the
 * cosmic path that derives number and name from an entity and an operation, and the parameter
 * selection and property dialogs.
 */
package kd.bos.bec.event.formplugin;

import static kd.bos.bec.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BusinessEventModelPluginTest {
    /**
     * Toolbar key that the tests pass to itemClick for btnnew, btndel and btnselect, which act on
     * the config entry.
     */
    static final String BAR = "advcontoolbarap";
    /**
     * Static so the helpers and BusinessEventConfigAddPluginTest can open forms under it; every
     * reset replaces it.
     */
    static FormView home;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        FormView.reset();
        home = FormView.home("0P2GDBEC");
    }

    static FormView open(FormView parent, Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_event");
        p.setPkId(pk);
        // A null parent opens the form standalone; with a parent, the form is shown as its child
        // and the new view is found by the page id that showForm assigned.
        if (parent == null) {
            return FormView.open(p);
        }
        parent.showForm(p);
        return (FormView) parent.getView(p.getPageId());
    }

    static FormView custom(String number) {
        FormView v = open(home, null);
        // custom is chosen before the number is typed; for a custom event the numberview value is
        // copied into number, as the first test checks.
        v.input("type", "custom");
        v.input("numberview", number);
        return v;
    }


    /**
     * Saved straight to the store, so no form validation runs; preset and modified map to
     * ispreinsdata and ismodified, which the lock tests combine.
     */
    static DynamicObject event(String number, String view, boolean preset, boolean modified) {
        return save("evt_event", "type", "custom", "number", number, "numberview", view, "ispreinsdata", preset,
            "ismodified", modified);
    }

    /**
     * Wraps a string as an OrmLocaleValue so it can be set on multilingual fields such as name and
     * configdescription.
     */
    static OrmLocaleValue text(String value) {
        OrmLocaleValue text = new OrmLocaleValue();
        text.setLocaleValue(value);
        return text;
    }

    /**
     * Appends one config row and saves the whole event, returning the saved copy; callers call
     * this several times on the same event object, so each save carries every row added so far.
     */
    static DynamicObject row(DynamicObject event, String code, boolean custom, String type, String description) {
        DynamicObject row = event.getDynamicObjectCollection("config").addNew();
        row.set("confignumber", code);
        row.set("iscustom", custom);
        row.set("configtype", type);
        row.set("configdescription", text(description));
        return SaveServiceHelper.save(new DynamicObject[] {event})[0];
    }

    static String lastTip(FormView v) {
        // Reads only the newest tip; it fails with an index error if the view has no
        // notifications.
        return v.notifications().get(v.notifications().size() - 1);
    }

    static int events() {
        // Counts every stored event, which the refusal tests use to show that a refused save wrote
        // nothing.
        return QueryServiceHelper.query("evt_event", "id", null).size();
    }

    @Test
    void customEventIsSavedAndItsEngineCachesCleared() {
        FormView v = custom("bec_paid");
        // A new custom event shows the tips panel, whose text includes the trigger API path.
        assertTrue(v.isVisible("alltipsflex"));
        assertTrue(v.getModel().getValue("textmessage").toString().contains("/kapi/app/bec/triggerEvent"));
        assertEquals("bec_paid", v.getModel().getValue("number"));
        v.itemClick(BAR, "btnnew");
        // Two rows are added and the second is deleted, so the save must keep exactly one row,
        // flagged iscustom because it was added by hand.
        v.input("confignumber", "amount", 0);
        v.itemClick(BAR, "btnnew");
        v.input("confignumber", "extra", 1);
        ((EntryGrid) v.getControl("config")).selectRows(1);
        v.itemClick(BAR, "btndel");
        // Keys built from the event number are seeded so the test can show that saving removes
        // both.
        PluginUtil.getDisCache().put("bec_event_bec_paid", "old");
        PluginUtil.getDisCache().put("bec_subscription_bec_paid", "old");

        v.invokeOperation("save");

        // The success tip appears on home, the parent view, not on the event form.
        assertEquals(List.of("success: 保存成功"), home.notifications());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("evt_event", "id",
            new QFilter[] {new QFilter("numberview", "=", "bec_paid")});
        assertEquals("bec_paid", saved.getString("number"));
        assertEquals(1, saved.getDynamicObjectCollection("config").size());
        assertTrue(saved.getDynamicObjectCollection("config").get(0).getBoolean("iscustom"));
        assertNull(PluginUtil.getDisCache().get("bec_event_bec_paid"));
        assertNull(PluginUtil.getDisCache().get("bec_subscription_bec_paid"));
    }

    @Test
    void cosmicEventTakesItsNumberNameAndParametersFromTheEntityAndOperation() {
        DynamicObject entity = save("bos_entityobject", "number", "bec_testbill", "name", text("测试单"));
        save("bos_formmeta", "number", "bec_testbill", "bizappid", "bec_app");
        save("bos_devportal_bizapp", "id", "bec_app", "number", "bec");
        FormView v = open(home, null);
        v.input("type", "cosmic");
        v.click("operationview");
        v.itemClick(BAR, "btnselect");
        // Without an entity, opening the operation picker and opening the parameter selector each
        // give the same tip.
        assertEquals(List.of("tip: 请选择业务对象。", "tip: 请选择业务对象。"), v.notifications());

        assertEquals("业务对象", v.f7("entity").getCaption());
        v.input("entity", entity.getPkValue());
        // Choosing the entity fills numberview and name with the entity's number and name plus a
        // trailing dot, and sets source to the bizappid of the entity's form meta.
        assertEquals("bec_testbill.", v.getModel().getValue("numberview"));
        assertEquals("测试单.", v.getModel().getValue("name").toString());
        assertEquals("bec_app", ((DynamicObject) v.getModel().getValue("source")).getPkValue());

        v.click("operationview");
        FormShowParameter shown = v.shownForms().get(v.shownForms().size() - 1);
        assertEquals("wf_formoperation", shown.getFormId());
        // The operation picker receives the entity number as formKey, nested under nodeProperties
        // in the context param.
        assertEquals(Map.of("nodeProperties", Map.of("formKey", "bec_testbill")), shown.getCustomParam("context"));
        // Closing the picker with audit completes both halves, so number and numberview become
        // bec_testbill.audit and name becomes the entity name, a dot, and the operation name.
        v.closeShown("wf_formoperation", Map.of("name", "审核", "number", "audit"));
        assertEquals("bec_testbill.audit", v.getModel().getValue("number"));
        assertEquals("bec_testbill.audit", v.getModel().getValue("numberview"));
        assertEquals("测试单.审核", v.getModel().getValue("name").toString());
        assertEquals("审核", v.getModel().getValue("operation").toString());
        assertEquals("审核", v.getModel().getValue("operationview"));

        v.itemClick(BAR, "btnselect");
        assertEquals("bec_testbill", v.shownForms().get(v.shownForms().size() - 1).getCustomParam("entitynumber"));
        // The selector returns a JSON array of properties; each propertynumber becomes a
        // non-custom row with a locked code, and its propertytype is carried into configtype.
        v.closeShown("evt_eventconfigs", "[{\"propertynumber\":\"billno\",\"propertytype\":\"{\\\"type\\\":\\\"String\\\"}\"}]");
        assertEquals("billno", v.getModel().getValue("confignumber", 0));
        assertFalse((Boolean) v.getModel().getValue("iscustom", 0));
        assertFalse(v.isEnabled("confignumber", 0));

        v.cellClick("config", "configdescriptionshow", 0);
        FormView dialog = (FormView) v.getView(v.shownForms().get(v.shownForms().size() - 1).getPageId());
        // The property dialog reads the type String from that row's configtype JSON and shows an
        // empty description.
        assertEquals(List.of("String", ""), List.of(dialog.getModel().getValue("type"), dialog.getModel().getValue("description").toString()));
    }

    @Test
    void selectedParametersReplaceTheOthersAndSkipCustomCodes() {
        DynamicObject e = event("bec_e", "bec_e", false, false);
        // Type and entity are set on the object before row saves it, so the stored event is
        // already cosmic and bound to bec_testbill.
        e.set("type", "cosmic");
        e.set("entity", save("bos_entityobject", "number", "bec_testbill"));
        row(e, "amount", true, null, "金额");
        row(e, "old", false, null, "旧");
        FormView v = open(home, e.getPkValue());
        v.itemClick(BAR, "btnselect");
        // The selector receives the existing rows as configfields, in entry order, so old is at
        // index 1.
        List<Map<String, Object>> fields = v.shownForms().get(0).getCustomParam("configfields");
        assertEquals("old", fields.get(1).get("confignumber"));

        // Worked case: amount already exists as a custom row, so it is refused with a one-failure
        // tip, and billno is accepted. The non-custom row old does not survive the selection,
        // leaving amount then billno.
        v.closeShown("evt_eventconfigs", "[{\"propertynumber\":\"amount\"},{\"propertynumber\":\"billno\"}]");

        assertEquals("tip: 失败1条:编码amount已存在", lastTip(v));
        assertEquals(2, v.getModel().getEntryRowCount("config"));
        assertEquals("amount", v.getModel().getValue("confignumber", 0));
        assertEquals("billno", v.getModel().getValue("confignumber", 1));
    }

    @Test
    void saveRefusesBadOrUsedNumbers() {
        event("bec_taken", "bec_view", false, false);
        String bad = "tip: “编码”请使用字母、数字、下划线的组合方式，且必须以字母开头。";
        // Four refusals: null and a leading digit fail the code pattern, bec_view clashes with an
        // existing numberview, and bec_taken clashes with an existing number, each with its own
        // tip.
        for (String[] c : new String[][] {{null, bad}, {"1abc", bad}, {"bec_view", "tip: 事件编码已存在。"},
            {"bec_taken", "tip: 事件定义已存在。"}}) {
            FormView v = custom(c[0]);
            v.invokeOperation("save");
            assertEquals(c[1], lastTip(v));
        }
        // Only the event seeded at the top is stored.
        assertEquals(1, events());
    }

    @Test
    void saveRefusesBadOrReservedParameterCodes() {
        String bad = "tip: “编码”请使用字母、数字、下划线的组合方式，且必须以字母开头。";
        // Parameter codes follow the same pattern as event numbers, so a leading underscore fails,
        // and appId is refused as a reserved built-in name.
        for (String[] c : new String[][] {{null, bad}, {"_x", bad}, {"appId", "tip: “appId”为内置变量，不能作为事件参数的编码。"}}) {
            FormView v = custom("bec_ok");
            v.itemClick(BAR, "btnnew");
            v.input("confignumber", c[0], 0);
            v.invokeOperation("save");
            assertEquals(c[1], lastTip(v));
        }
        // The event itself is new each time, so every refused save leaves no event at all.
        assertEquals(0, events());
    }

    @Test
    void saveRefusesSubscribedAndPresetEvents() {
        FormView v = custom("bec_sub");
        v.invokeOperation("save");
        // A subscription saved after the first save marks the event as subscribed, and the form
        // that is already open then refuses the next save.
        save("evt_subscription", "event", v.getModel().getDataEntity());
        v.input("name", "changed");
        v.invokeOperation("save");
        assertEquals("tip: 已订阅事件不能修改。", lastTip(v));

        // Preset alone, without modified, is enough to refuse a save, although such an event opens
        // editable, as the lock test shows.
        FormView preset = open(home, event("bec_pre", "bec_pre", true, false).getPkValue());
        preset.input("name", "changed");
        preset.invokeOperation("save");
        assertEquals(List.of("tip: 预置事件不能修改。"), preset.notifications());
        assertEquals(2, events());
        // Neither rename reached the store, so every stored name is still null.
        assertTrue(QueryServiceHelper.query("evt_event", "name", null).stream().allMatch(o -> o.get("name") == null));
    }

    @Test
    void storedEventShowsItsParameterTypesAndToggledTips() {
        DynamicObject e = event("bec_e", "bec_e", false, false);
        // Row a has a known type and row b an unknown one: the known type gets a generated
        // description in the display column, while the unknown one keeps its stored text.
        row(e, "a", true, "{\"type\":\"enum\"}", "说明");
        row(e, "b", true, "{\"type\":\"other\"}", "原描述");
        FormView v = open(home, e.getPkValue());
        assertEquals(List.of(), v.notifications());
        assertTrue(v.isEnabled("type"));
        assertEquals("返回结果类型为：枚举。", v.getModel().getValue("configdescriptionshow", 0));
        assertEquals("原描述", v.getModel().getValue("configdescriptionshow", 1));
        // closetips and showtips toggle each other along with the message text.
        v.click("closetips");
        assertFalse(v.isVisible("textmessage"));
        assertTrue(v.isVisible("showtips"));
        v.click("showtips");
        assertTrue(v.isVisible("textmessage"));
        assertFalse(v.isVisible("showtips"));
    }

    @Test
    void subscribedPresetOrOutsideEventsOpenLocked() {
        DynamicObject sub = event("bec_sub", "bec_sub", false, false);
        save("evt_subscription", "event", sub);
        FormView v = open(home, sub.getPkValue());
        // A subscribed event opened under home warns and locks the config entry; opened under a
        // subscription form, it locks without a warning.
        assertEquals(List.of("tip: 已订阅事件不能修改。"), v.notifications());
        assertFalse(v.isEnabled("config"));
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_subscription");
        FormView fromSub = open(FormView.open(p), sub.getPkValue());
        assertEquals(List.of(), fromSub.notifications());
        assertFalse(fromSub.isEnabled("numberview"));

        // A preset event is locked on open only when it is also modified; preset alone leaves
        // numberview enabled.
        FormView preset = open(home, event("bec_pre", "bec_pre", true, true).getPkValue());
        assertEquals(List.of("tip: 预置事件不能修改。"), preset.notifications());
        assertFalse(preset.isEnabled("numberview"));
        assertTrue(open(home, event("bec_pre2", "bec_pre2", true, false).getPkValue()).isEnabled("numberview"));

        // Opened without a parent, type is locked but numberview stays editable, and no tip is
        // shown.
        FormView outside = open(null, event("bec_out", "bec_out", false, false).getPkValue());
        assertEquals(List.of(), outside.notifications());
        assertFalse(outside.isEnabled("type"));
        assertTrue(outside.isEnabled("numberview"));
    }

    @Test
    void rowDescriptionOpensThePropertyDialogAndTakesItsReturn() {
        DynamicObject e = event("bec_e", "bec_e", false, false);
        row(e, "a", true, null, null);
        row(e, "b", true, "{\"type\":\"String\"}", "说明");
        FormView v = open(home, e.getPkValue());
        v.cellClick("config", "configdescriptionshow", 1);
        // Index 0 because this is the first form shown from v.
        FormView dialog = (FormView) v.getView(v.shownForms().get(0).getPageId());
        assertEquals("evt_config_property", dialog.getFormShowParameter().getFormId());
        assertEquals("String", dialog.getModel().getValue("type"));
        assertEquals("说明", dialog.getModel().getValue("description").toString());

        // Switching to number and confirming rewrites the display column, the stored description
        // and the type inside configtype, and row 0's null configtype is left as it was.
        dialog.input("type", "number");
        dialog.click("btnok");

        assertEquals("返回结果类型为：数字", v.getModel().getValue("configdescriptionshow", 1));
        assertEquals("返回结果类型为：数字", v.getModel().getValue("configdescription", 1).toString());
        assertEquals("number", JSON.parseObject((String) v.getModel().getValue("configtype", 1)).getString("type"));
        assertNull(v.getModel().getValue("configtype", 0));
    }
}
