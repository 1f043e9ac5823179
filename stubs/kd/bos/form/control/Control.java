// Stand-in for the host platform: a control of a page, found by its key; it holds the listeners
// registered on it, which the host's actions reach.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import standin.FormView;

public class Control {
    private String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listen(listener);
    }

    protected void listen(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The listeners of that kind registered on this control, in order. */
    public <T> List<T> listeners(Class<T> kind) {
        List<T> result = new ArrayList<>();
        for (Object l : listeners) {
            if (kind.isInstance(l)) {
                result.add(kind.cast(l));
            }
        }
        return result;
    }

    /** Records a line of what the page shows. */
    protected void record(String line) {
        if (view instanceof FormView) {
            ((FormView) view).record(line);
        }
    }

    /** The control is clicked: its click listeners hear it. */
    public void click() {
        listeners(ClickListener.class).forEach(l -> l.click(new EventObject(this)));
    }
}
