// Stand-in for the host platform: a page's controller; loadData (re)loads the page's data, postData takes
// the values the client posts with a request, registerListener has the plug-ins register their listeners.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

public interface IFormController {
    void loadData();

    void postData(List<Map<String, Object>> postData);

    void registerListener();
}
