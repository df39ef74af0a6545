/*
 * Tests the rule list's enable and disable operations: they set the status of every selected rule,
 * clear the selection and report success, and with nothing selected they only tip. Both seeded
 * rules start in status 0.
 */
package kd.bos.bec.rule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.TestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.mvc.list.ListView;

class EvtRegulationListPluginTest {
    private ListView list;

    @BeforeEach
    void seed() {
        EntityStore.clear();
        FormView.reset();
        DB.reset(DBRoute.workflow);
        TestData.save("evt_regulation", "id", 1L, "number", "R01", "status", "0");
        TestData.save("evt_regulation", "id", 2L, "number", "R02", "status", "0");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_regulation");
        list = (ListView) FormView.open(parameter);
        list.search();
    }

    /** The status column of the rules the list shows. */
    private List<Object> statuses() {
        return list.rows().stream().map(r -> r.get("status")).collect(Collectors.toList());
    }

    @Test
    void enableAndDisableSetTheStatusOfTheSelectedRules() {
        assertTrue(list.columns().contains("status"));
        list.select(1L);
        // Only rule 1 is enabled, so the statuses read 1 then 0 in list order.
        list.invokeOperation("ruleenable");
        assertEquals(List.of("1", "0"), statuses());
        assertTrue(list.getSelectedRows().isEmpty());

        list.select(1L, 2L);
        // Disabling both gives 0 for each, including rule 2, which was already 0.
        list.invokeOperation("ruledisable");
        assertEquals(List.of("0", "0"), statuses());
        assertEquals(List.of("success: 启用成功。", "success: 禁用成功。"), list.notifications());
    }

    @Test
    void nothingSelectedShowsATipAndChangesNothing() {
        // Nothing selected: tip only, and both statuses stay 0.
        list.invokeOperation("ruleenable");
        assertEquals(List.of("tip: 请选择要执行的数据。"), list.notifications());
        assertEquals(List.of("0", "0"), statuses());
    }
}
