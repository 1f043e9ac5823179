// Stand-in for the host platform: a page as its plug-ins see it. standin.FormView implements it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    <T> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void close();

    void returnDataToParent(Object data);

    void openUrl(String url);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operateKey);

    void showTipNotification(String message, Integer delay);

    <T> T getService(Class<T> serviceClass);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
