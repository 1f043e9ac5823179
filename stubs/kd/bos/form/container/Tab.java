// Stand-in for the host platform: a tab control. Its pages are the form's TabPage controls (in the
// metadata's order); the first is active until another is chosen.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.FormView;

public class Tab extends Control {
    private String currentTab;

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (Map.Entry<String, String> c : ((FormView) getView()).getType().getControls().entrySet()) {
            if (TabPage.class.getName().equals(c.getValue())) {
                items.add(getView().getControl(c.getKey()));
            }
        }
        return items;
    }

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        record("tab " + getKey() + " active: " + tabKey);
    }

    /** The user's choice of page; the stand-in treats it as activating it. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
    }
}
