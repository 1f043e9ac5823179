// Stand-in for the host platform: a progress bar; its percent is recorded as the page shows it.
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) {
        record("progress " + getKey() + ": " + percent + "%");
    }
}
