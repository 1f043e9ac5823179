// Stand-in for the host platform: a label; its text is recorded as the page shows it.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        record("label " + getKey() + ": " + text);
    }
}
