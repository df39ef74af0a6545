/* Stand-in for the host platform enum kd.bos.form.MessageBoxOptions: the buttons of a confirm. */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel, YesNoCancel
}
