// Stand-in for the host platform: a reference field's editor, with its picker.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(listener);
    }
}
