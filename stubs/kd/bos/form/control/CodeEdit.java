// Stand-in for the host platform: a code editor; its text is recorded as the page shows it.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("code " + getKey() + ":" + System.lineSeparator() + text);
    }
}
