// Stand-in for the host platform: the page's client; the calls a plug-in makes on it are recorded.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

    /** Records the action; closeWindow closes the pages it names ({"pageId": ...} each). */
    @Override
    public void addAction(String actionName, Object param) {
        view.record("client action " + actionName + ": " + param);
        if ("closeWindow".equals(actionName)) {
            for (Object arg : (List<?>) param) {
                FormView page = FormView.page(String.valueOf(((Map<?, ?>) arg).get("pageId")));
                if (page != null) {
                    page.close();
                }
            }
        }
    }
}
