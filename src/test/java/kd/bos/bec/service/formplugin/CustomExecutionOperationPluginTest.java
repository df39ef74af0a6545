/*
 * Checks the custom execute-operation page, where a target entity is chosen first and the
 * operation, its parameters and a filter then depend on it. The entity fixtures come from the
 * shared execute-operation helper, and pages open through its open method. The tests cover
 * enabling and re-pointing the filter grid, the operation and parameter dialogs, what changing the
 * entity resets, restoring stored config, and the tips for steps taken out of order.
 */
package kd.bos.bec.service.formplugin;

import static kd.bos.bec.service.formplugin.ExecuteOperationPluginTest.open;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;

class CustomExecutionOperationPluginTest {
    /**
     * One filter row on billno, in the filter grid's JSON form; the entity relationship tests
     * reuse it.
     */
    static final String FILTER = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"67\",\"value\":\"SO-1\"}]}";

    @BeforeEach
    void setUp() {
        ExecuteOperationPluginTest.entities();
    }

    @Test
    void entityOperationAndParamsAreChosen() {
        FormView page = open("evt_executeoperation_custom", Map.of("type", "custom", "passoperparam", true));
        FilterGrid grid = page.getControl("filtergridap");
        // The filter grid stays disabled until a target entity is chosen, then points at that
        // entity.
        assertFalse(page.isEnabled("filtergridap"));
        page.input("targetentity", "tst_order");
        assertTrue(page.isEnabled("filtergridap"));
        assertEquals("tst_order", grid.getEntityNumber());

        page.click("operationname");
        // The operation picker gets a context whose formKey is the chosen entity.
        assertEquals(Map.of("nodeProperties", Map.of("formKey", "tst_order")), page.shownForms().get(0).getCustomParam("context"));
        page.closeShown("wf_formoperation", Map.of("name", "提交", "number", "submit"));
        assertEquals("提交", page.getModel().getValue("operationname"));
        assertEquals("submit", page.getModel().getValue("operation"));

        page.click("operateparamsconf");
        page.closeShown("evt_operateparamsconfig", "{\"p\":1}");
        // A second close returning "empty" is ignored and the earlier parameters stay.
        page.closeShown("evt_operateparamsconfig", "empty");
        assertEquals("{\"p\":1}", page.getModel().getValue("operateparamsconf"));

        // With a filter row set, changing the entity points the grid at the new entity and clears
        // the filter rows, the operation and its parameters.
        grid.SetValue(SerializationUtils.fromJsonString(FILTER, FilterCondition.class));
        page.input("targetentity", "tst_customer");
        assertEquals("tst_customer", grid.getEntityNumber());
        assertEquals(List.of(), grid.getFilterGridState().getFilterCondition().getFilterRow());
        assertEquals("", page.getModel().getValue("operation"));
        assertEquals("", page.getModel().getValue("operateparamsconf"));
    }

    @Test
    void storedConfigShowsAndOkReturnsIt() {
        Map<String, Object> config = Map.of("targetentity", "tst_order", "operationname", "提交", "operation", "submit",
            "operateparamsconf", "{\"p\":1}", "filtergridap", FILTER);
        FormView page = open("evt_executeoperation_custom", Map.of("config", SerializationUtils.toJsonString(config), "passoperparam", true));
        FilterGrid grid = page.getControl("filtergridap");
        assertEquals("tst_order", grid.getEntityNumber());
        // Filter fields offered for the stored entity include billno and custcode.
        assertTrue(grid.getFilterFieldKeys().containsAll(List.of("billno", "custcode")));
        assertEquals("SO-1", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("value"));
        page.click("btnok");
        // OK returns a map equal to the stored config.
        assertEquals(config, page.returnedData());
        assertTrue(page.isClosed());
    }

    @Test
    void missingEntityOrOperationIsRefused() {
        FormView page = open("evt_executeoperation_custom", Map.of("passoperparam", true));
        // Order of tips: the operation click and OK without an entity each ask for the entity
        // first; the parameter click without an operation asks for one; OK then asks for the
        // execute operation.
        page.click("operationname");
        page.click("btnok");
        page.input("targetentity", "tst_order");
        page.click("operateparamsconf");
        page.click("btnok");
        assertEquals(List.of("tip: 请先选择执行操作的实体。", "tip: 请先选择执行操作的实体。", "tip: 请选择“操作”。",
            "tip: 请先选择“执行操作”。"), page.notifications());
        // No dialog opens while these steps are refused.
        assertEquals(List.of(), page.shownForms());
        assertFalse(page.isClosed());
    }
}
