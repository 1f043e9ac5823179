// Stand-in for the host platform: the controller of a page, serving a request of the client.
package standin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.IFormController;

public class FormController implements IFormController {
    private final FormView view;
    private final Runnable loadData;

    public FormController(FormView view, Runnable loadData) {
        this.view = view;
        this.loadData = loadData;
    }

    /** The page's data again, as when it was opened new. */
    @Override
    public void loadData() {
        loadData.run();
    }

    /** The first item holds the field values the client posts; they are set on the page. */
    @Override
    public void postData(List<Map<String, Object>> postData) {
        if (!postData.isEmpty() && postData.get(0) != null) {
            postData.get(0).forEach((k, v) -> view.getModel().setValue(k, v));
        }
    }

    @Override
    public void registerListener() {
        view.fire(p -> p.registerListener(new EventObject(view)));
    }
}
