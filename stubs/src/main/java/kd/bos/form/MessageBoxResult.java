/* Stand-in for the host platform enum kd.bos.form.MessageBoxResult: the user's answer to a confirm. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
