/*
 * Wraps the platform's show-form calls so plugins can open a page in one line. It can open a list
 * with an optional filter, a form embedded in a container, or a form whose closing calls back into
 * a plugin. Both form variants share the private parameter builder, which sets the form id and the
 * custom parameters the opened form receives.
 */
package kd.taxc.tctrc.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开页面的公共方法
 */
public class PageShowCommon {
    private PageShowCommon() {
    }

    /** 在 view 中打开实体的列表，可带过滤条件 */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        // With a null filter, the list parameter gets no filter from this method.
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        view.showForm(parameter);
    }

    /** 在 view 的容器中嵌入打开表单 */
    public static void showForm(String containerKey, String formId, IFormView view, Map<String, Object> customParams) {
        FormShowParameter parameter = parameter(formId, customParams);
        // InContainer opens inside the container named by containerKey, which must exist on view.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        view.showForm(parameter);
    }

    /** 打开表单，关闭时回调 plugin（回调标识为表单 id） */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, AbstractFormPlugin plugin) {
        FormShowParameter parameter = parameter(formId, customParams);
        parameter.getOpenStyle().setShowType(showType);
        // The callback's action id is formId itself, so the plugin's close handler can tell which
        // form closed by comparing the action id with the form id.
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    private static FormShowParameter parameter(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return parameter;
    }
}
