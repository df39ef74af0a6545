/*
 * Opens a stored dead-letter job and checks that its display fields copy the stored values
 * unchanged (ids as strings), that filling them does not mark the model as changed, and that panel
 * flexpanelap6 is visible for zh_CN but not for en_US.
 */
package kd.bos.bec.log;

import kd.bos.bec.TestData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

class ExceptionEvtPluginTest {

    @Test
    void displayFieldsShowTheStoredValuesUnchanged() {
        // This class has no setUp, so it resets on its own to get zh_CN and an empty store.
        Seeds.reset();
        TestData.save("evt_deadletterjob", "id", 3L, "errortype", "1", "jobhandlertype", "evt", "processinstanceid", 4L,
            "executionid", 5L, "processdefinitionid", 6L);
        FormView view = Seeds.form("evt_deadletterjob", 3L);
        IDataModel m = view.getModel();

        assertEquals(List.of("1", "evt", "3", "4", "5", "6"), List.of(m.getValue("errortypedisplay"),
            m.getValue("handlertype_show"), m.getValue("errid"), m.getValue("proinstanceidshow"),
            m.getValue("executionidshow"), m.getValue("procedefidshow")));
        // The display fields are filled without counting as user changes.
        assertFalse(m.getDataChanged());
        assertTrue(view.isVisible("flexpanelap6"));
        RequestContext.get().setLang(Lang.en_US);
        assertFalse(Seeds.form("evt_deadletterjob", 3L).isVisible("flexpanelap6"));
        // Restores the language because this class has no tearDown.
        RequestContext.get().setLang(Lang.zh_CN);
    }
}
