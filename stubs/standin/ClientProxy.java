// Stand-in for the host platform: the page's client; the calls a plug-in makes on it are recorded.
package standin;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

public class ClientProxy implements IClientViewProxy {
    private final FormView view;

    public ClientProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record("client: " + key + "." + methodName + " " + Arrays.toString(args));
    }

    @Override
    public void addAction(String actionName, Object param) {
        view.record("client action " + actionName + ": " + param);
    }
}
