/* Stand-in for the host platform enum kd.bos.form.ShowType: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, Floating
}
