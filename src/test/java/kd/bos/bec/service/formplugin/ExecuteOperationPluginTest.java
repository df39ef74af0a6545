package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ExecuteOperationPluginTest {

    /** The entity objects the entity fields pick from; tst_report is neither a base nor a bill form. */
    static void entities() {
        EntityStore.clear();
        FormView.reset();
        for (String[] entity : new String[][] {{"tst_order", "BillFormModel"}, {"tst_customer", "BaseFormModel"},
            {"tst_unit", "BaseFormModel"}, {"tst_report", "ReportFormModel"}}) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
            object.set("id", entity[0]);
            object.set("number", entity[0]);
            object.set("modeltype", entity[1]);
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter);
    }

    @BeforeEach
    void setUp() {
        entities();
    }

    @Test
    void showsThePageOfTheEventTypeInsideItselfUnderSubPageId() {
        FormView page = open("evt_executeoperation", Map.of("type", "cosmic", "entity", "tst_order", "eventnumber", "tst_order.submit"));
        FormView nested = (FormView) page.getView(page.getPageCache().get("subPageId"));
        assertEquals("evt_executeoperation_cosmic", nested.getFormShowParameter().getFormId());
        assertSame(page, nested.getParentView());
        assertEquals(ShowType.InContainer, nested.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("flexpanelap", nested.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("tst_order.submit", nested.getFormShowParameter().getCustomParam("eventnumber"));
        assertEquals("tst_order", ((DynamicObject) nested.getModel().getValue("evententity")).getPkValue());
        assertEquals("tst_order", ((FilterGrid) nested.getControl("filtergridap")).getEntityNumber());

        FormView custom = open("evt_executeoperation", Map.of("type", "custom",
            "config", "{\"targetentity\":\"tst_customer\",\"operation\":\"save\",\"operationname\":\"保存\"}"));
        nested = (FormView) custom.getView(custom.getPageCache().get("subPageId"));
        assertEquals("evt_executeoperation_custom", nested.getFormShowParameter().getFormId());
        assertEquals("保存", nested.getModel().getValue("operationname"));
        assertFalse(nested.isVisible("operateparamsconf"));
    }
}
