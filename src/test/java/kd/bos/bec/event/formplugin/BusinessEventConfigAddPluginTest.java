/*
 * Exercises the parameter property dialog that opens from an event's config row, reusing the event
 * form helpers and the reset from BusinessEventModelPluginTest. dialog() opens it by clicking a
 * row's description cell and takes the most recently shown form, so it has to run straight after
 * that click. The tests cover how the chosen type switches between the entity field and the
 * attribute field, and what btnok writes back to the parent row. They also cover the validation
 * tips and the cases where the dialog opens read-only.
 */
package kd.bos.bec.event.formplugin;

import static kd.bos.bec.event.formplugin.BusinessEventModelPluginTest.event;
import static kd.bos.bec.event.formplugin.BusinessEventModelPluginTest.home;
import static kd.bos.bec.event.formplugin.BusinessEventModelPluginTest.open;
import static kd.bos.bec.event.formplugin.BusinessEventModelPluginTest.row;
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
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class BusinessEventConfigAddPluginTest {

    @BeforeEach
    void reset() {
        // Delegating to the other class's reset clears the store and views and sets the shared
        // static home view that the borrowed helpers open forms under.
        new BusinessEventModelPluginTest().reset();
    }

    static FormView dialog(FormView parent, int row) {
        parent.cellClick("config", "configdescriptionshow", row);
        // The last entry of shownForms is the form the cell click just showed; its page id
        // resolves the child view.
        return (FormView) parent.getView(parent.shownForms().get(parent.shownForms().size() - 1).getPageId());
    }

    static FormView newRowDialog() {
        FormView v = BusinessEventModelPluginTest.custom("bec_e");
        // btnnew adds row 0 to a new custom event bec_e, and that row's description cell then
        // opens the dialog.
        v.itemClick(BusinessEventModelPluginTest.BAR, "btnnew");
        return dialog(v, 0);
    }

    @Test
    void typeShowsItsFieldAndDescription() {
        FormView d = newRowDialog();
        d.input("type", "DynamicObject");
        assertTrue(d.isVisible("entityid"));
        assertFalse(d.isVisible("attribute"));
        assertEquals("返回结果类型为：实体", d.getModel().getValue("description").toString());
        // enum and boolean both hide the entity field and show attribute, whose tip text is only
        // checked to start with a phrase naming the type.
        for (String[] c : new String[][] {{"enum", "下拉列表"}, {"boolean", "布尔"}}) {
            d.input("type", c[0]);
            assertFalse(d.isVisible("entityid"));
            assertTrue(d.isVisible("attribute"));
            Object tip = ((Map<?, ?>) d.controlMetadata("attribute").get("tips")).get("content");
            assertTrue(tip.toString().startsWith("返回结果类型为" + c[1] + "时"));
        }
        d.input("type", "date");
        assertFalse(d.isVisible("attribute"));
        assertEquals("返回结果类型为：日期", d.getModel().getValue("description").toString());
    }

    @Test
    void okReturnsTheTypeAndTheDialogShowsItAgain() {
        DynamicObject meta = save("bos_formmeta", "number", "bec_testbill");
        FormView d = newRowDialog();
        d.input("type", "DynamicObject");
        d.input("entityid", meta.getPkValue());
        d.click("btnok");

        assertTrue(d.isClosed());
        FormView parent = (FormView) d.getParentView();
        // The parent row gets the description as a zh_CN locale map and the whole setting as JSON
        // in configtype, where entityid holds the form number bec_testbill instead of the meta's
        // primary key. Reopening resolves it back to the same record and leaves btnok enabled.
        assertEquals(Map.of("zh_CN", "返回结果类型为：实体"), parent.getModel().getValue("configdescription", 0));
        assertEquals(Map.of("type", "DynamicObject", "description", "返回结果类型为：实体", "ismulti", false,
            "entityid", "bec_testbill"), JSON.parseObject((String) parent.getModel().getValue("configtype", 0)));
        FormView again = dialog(parent, 0);
        assertEquals("DynamicObject", again.getModel().getValue("type"));
        assertEquals(meta.getPkValue(), ((DynamicObject) again.getModel().getValue("entityid")).getPkValue());
        assertTrue(again.isEnabled("btnok"));
    }

    @Test
    void okWithoutTypeListOrEntityIsRefused() {
        FormView d = newRowDialog();
        // Three refusals in order: no type, enum without its list, and entity type without an
        // entity; nothing is returned and the dialog stays open.
        d.click("btnok");
        d.input("type", "enum");
        d.click("btnok");
        d.input("type", "DynamicObject");
        d.click("btnok");
        assertEquals(List.of("tip: 请选择“返回结果类型”。", "tip: 请按要求填写“列表结果集”。", "tip: 请选择“实体”。"), d.notifications());
        assertFalse(d.isClosed());
        assertNull(d.returnedData());
    }

    @Test
    void dialogIsReadOnlyForPlatformRowsSubscribedOrPresetEventsAndViewedParents() {
        // plain gets an editable custom row a and a non-custom row b, bec_s is referenced by a
        // subscription, and bec_p is saved as preset and modified.
        DynamicObject plain = event("bec_a", "bec_a", false, false);
        row(plain, "a", true, null, null);
        row(plain, "b", false, "{\"type\":\"String\"}", "说明");
        DynamicObject sub = row(event("bec_s", "bec_s", false, false), "a", true, null, null);
        save("evt_subscription", "event", sub);
        DynamicObject preset = row(event("bec_p", "bec_p", true, true), "a", true, null, null);
        // A second copy of plain is shown in view status, so its rows also count as belonging to a
        // viewed parent.
        BaseShowParameter viewed = new BaseShowParameter();
        viewed.setFormId("evt_event");
        viewed.setPkId(plain.getPkValue());
        viewed.setStatus(OperationStatus.VIEW);
        home.showForm(viewed);
        FormView v = open(home, plain.getPkValue());
        // Only the custom row of an unsubscribed, non-preset event opened for editing gives a
        // dialog with type enabled.
        assertTrue(dialog(v, 0).isEnabled("type"));

        // The non-custom row, the subscribed event, the preset event and the viewed parent each
        // have to lock both type and btnok.
        for (FormView d : List.of(dialog(v, 1), dialog(open(home, sub.getPkValue()), 0),
            dialog(open(home, preset.getPkValue()), 0), dialog((FormView) home.getView(viewed.getPageId()), 0))) {
            assertFalse(d.isEnabled("type"));
            assertFalse(d.isEnabled("btnok"));
        }
    }
}
