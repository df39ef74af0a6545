/* Stand-in for the host platform class kd.bos.form.ConfirmCallBackListener: the id under which a confirm's answer comes back. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
