/* Stand-in for the host platform interface kd.bos.form.IConfirmCallBack: hears the answer to a confirm. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
