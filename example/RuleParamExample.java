import java.math.BigDecimal;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Plays the host for the run-rule parameter dialog evt_ruleparam: opens it with the parameters of an overtime rule,
 * enters new values, clicks OK and prints what the dialog returned.
 */
public class RuleParamExample {
    /**
     * Runs the dialog without a client; the printouts show the fields as opened, the returned
     * data, the tips and whether OK closed it.
     */
    public static void main(String[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_ruleparam");
        parameter.setCustomParam("scene", "overtime");
        parameter.setCustomParam("baseCount", 10);
        // A decimal as RuleUtil.getExplainForOvertime takes it: 0.35 stands for 35%. The printout
        // below appends "%" to the overtimerate field.
        parameter.setCustomParam("overtimeRate", new BigDecimal("0.35"));
        parameter.setCustomParam("overtimeDuration", 3000);
        FormView dialog = FormView.open(parameter);
        System.out.println("opened with: basecount=" + dialog.getModel().getValue("basecount")
            + ", overtimerate=" + dialog.getModel().getValue("overtimerate") + "%"
            + ", overtimeduration=" + dialog.getModel().getValue("overtimeduration"));

        dialog.input("basecount", 20);
        dialog.input("overtimerate", 50);
        dialog.input("overtimeduration", 5000);
        dialog.click("btnok");

        System.out.println("returned: " + dialog.returnedData());
        System.out.println("notifications: " + dialog.notifications());
        System.out.println("closed: " + dialog.isClosed());
    }
}
