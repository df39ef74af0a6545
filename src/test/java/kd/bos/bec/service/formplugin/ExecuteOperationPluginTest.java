/*
 * Checks that the execute-operation service page opens the page for its event type inside its own
 * flexpanelap and records that page's id in its page cache under subPageId. The static helpers
 * here, which seed entity objects and open a form with custom params, are also used by other tests
 * in the package.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ExecuteOperationPluginTest {

    /** The entity objects the entity fields pick from; tst_report is neither a base nor a bill form. */
    static void entities() {
        EntityStore.clear();
        FormView.reset();
        // Each entry is number:model, so tst_order:Bill saves an entity object with id and number
        // tst_order and modeltype BillFormModel.
        for (String entity : new String[] {"tst_order:Bill", "tst_customer:Base", "tst_unit:Base", "tst_report:Report"}) {
            String[] numberAndModel = entity.split(":");
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
            object.set("id", numberAndModel[0]);
            object.set("number", numberAndModel[0]);
            object.set("modeltype", numberAndModel[1] + "FormModel");
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter);
    }

    private static FormView nested(FormView page) {
        return (FormView) page.getView(page.getPageCache().get("subPageId"));
    }

    @BeforeEach
    void setUp() {
        entities();
    }

    @Test
    void showsThePageOfTheEventTypeInsideItselfUnderSubPageId() {
        // Type cosmic with passoperparam true shows the cosmic page, with the event entity filled
        // from the entity param and the parameters field visible.
        FormView page = open("evt_executeoperation", Map.of("type", "cosmic", "entity", "tst_order", "passoperparam", true));
        FormView cosmic = nested(page);
        assertEquals("evt_executeoperation_cosmic", cosmic.getFormShowParameter().getFormId());
        assertSame(page, cosmic.getParentView());
        assertEquals(ShowType.InContainer, cosmic.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("flexpanelap", cosmic.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("tst_order", ((DynamicObject) cosmic.getModel().getValue("evententity")).getPkValue());
        assertTrue(cosmic.isVisible("operateparamsconf"));

        // Type custom reads the target entity and operation from the config JSON; with no pass
        // flag, the parameters field is hidden.
        FormView custom = nested(open("evt_executeoperation", Map.of("type", "custom",
            "config", "{\"targetentity\":\"tst_customer\",\"operation\":\"save\",\"operationname\":\"保存\"}")));
        assertEquals("evt_executeoperation_custom", custom.getFormShowParameter().getFormId());
        assertEquals("保存", custom.getModel().getValue("operationname"));
        assertFalse(custom.isVisible("operateparamsconf"));
    }
}
