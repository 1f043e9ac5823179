// Stand-in for the host platform: calls the page's client makes on its controls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
