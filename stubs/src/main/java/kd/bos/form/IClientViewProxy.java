/* Stand-in for the host platform interface kd.bos.form.IClientViewProxy: calls sent to a control on the client. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
