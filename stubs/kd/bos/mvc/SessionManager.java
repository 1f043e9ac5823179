// Stand-in for the host platform: the user's session, which finds its open pages by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.page(pageId);
    }

    /** The page without calling its plug-ins (the stand-in's lookups never call them). */
    public IFormView getViewNoPlugin(String pageId) {
        return FormView.page(pageId);
    }
}
