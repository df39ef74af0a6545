/*
 * Tests the rule parameter dialog for the overtime and failure rate scenes. It is opened with
 * stored values, rates as fractions and counts as integers; it shows the rates as percentages,
 * shows only the current scene's rate field, validates the base count and rate ranges, and on OK
 * returns the scene's values with the rates as fractions again.
 */
package kd.bos.bec.rule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class EvtRegulationParamPluginTest {

    private static FormView open(String scene) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_ruleparam");
        parameter.setCustomParam("scene", scene);
        // Base count 10, overtime rate 0.35, duration 3000 and failure rate 0.2 are passed for
        // every scene; the scene decides which of them the dialog uses.
        parameter.setCustomParam("baseCount", 10);
        parameter.setCustomParam("overtimeRate", new BigDecimal("0.35"));
        parameter.setCustomParam("overtimeDuration", 3000);
        parameter.setCustomParam("failureRate", new BigDecimal("0.2"));
        return FormView.open(parameter);
    }

    @Test
    void overtimeDialogReturnsTheEnteredParameters() {
        FormView dialog = open("overtime");
        // 0.35 is shown as the percentage 35.
        assertEquals(35, dialog.getModel().getValue("overtimerate"));
        assertFalse(dialog.isVisible("failurerate"));

        dialog.input("basecount", 20);
        dialog.input("overtimerate", 50);
        dialog.input("overtimeduration", 5000);
        dialog.click("btnok");

        // The percentage 50 comes back as 0.5; the failure rate is not returned in this scene.
        assertEquals(Map.of("baseCount", 20, "overtimeRate", 0.5, "overtimeDuration", 5000), dialog.returnedData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void failureDialogReturnsOnlyTheBaseCountAndFailureRate() {
        FormView dialog = open("failureRate");
        // 0.2 is shown as 20, and OK without edits returns 10 and 0.2 unchanged.
        assertEquals(20, dialog.getModel().getValue("failurerate"));
        assertFalse(dialog.isVisible("overtimerate"));
        dialog.click("btnok");
        assertEquals(Map.of("baseCount", 10, "failureRate", 0.2), dialog.returnedData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void missingValueShowsItsTipAndStaysOpen() {
        FormView dialog = open("overtime");
        dialog.input("overtimeduration", null);
        dialog.click("btnok");
        assertEquals(List.of("tip: 请录入必录字段。"), dialog.notifications());
        assertFalse(dialog.isClosed());
    }

    @Test
    void baseCountOfZeroShowsItsTipAndStaysOpen() {
        FormView dialog = open("overtime");
        // 0, like null, blocks OK with a tip, returns no data and leaves the dialog open.
        dialog.input("basecount", 0);
        dialog.click("btnok");

        assertEquals(List.of("tip: 数量阈值必须为大于0的正整数。"), dialog.notifications());
        assertNull(dialog.returnedData());
        assertFalse(dialog.isClosed());
    }

    @Test
    void rateOutsideOneToHundredIsRefusedInEachScene() {
        // Scene "failure" is checked against the failure-rate rule: 101 is above the 1 to 100
        // range.
        FormView failure = open("failure");
        failure.input("failurerate", 101);
        failure.click("btnok");
        assertEquals(List.of("tip: 失败率阈值必须为大于0并且小于等于100的正整数。"), failure.notifications());

        FormView overtime = open("overtime");
        // 0 is below the range for the overtime rate too.
        overtime.input("overtimerate", 0);
        overtime.click("btnok");
        assertEquals(List.of("tip: 超时率阈值必须为大于0并且小于等于100的正整数。"), overtime.notifications());
        assertFalse(overtime.isClosed());
    }
}
