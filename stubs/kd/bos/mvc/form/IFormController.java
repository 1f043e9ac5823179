// Stand-in for the host platform: a page's controller; loadData (re)loads the page's data.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
