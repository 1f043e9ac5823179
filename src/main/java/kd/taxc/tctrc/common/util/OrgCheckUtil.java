/*
 * Checks organisation permissions of the current request user through PermissionServiceHelper.
 * checkById guards a single organisation and shows an error notification on the view when it
 * fails. searchCheckBatchTwo filters a list of ids down to those permitted for the page's app and
 * entity.
 */
package kd.taxc.tctrc.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限校验
 */
public class OrgCheckUtil {
    private OrgCheckUtil() {
    }

    /** 当前用户无该组织权限时提示并返回 true（操作应停止） */
    public static boolean checkById(IFormView view, String orgId, String appId, String entityId) {
        // A blank orgId is denied without calling the permission service; a non-numeric orgId
        // makes Long.valueOf throw NumberFormatException.
        boolean permitted = StringUtil.isNotEmpty(orgId) && PermissionServiceHelper
                .getAllPermissionOrgs(RequestContext.get().getCurrUserId(), appId, entityId, "47156aff000000ac")
                .contains(Long.valueOf(orgId));
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("当前用户没有该组织的权限。", "OrgCheckUtil_0", "taxc-tctrc-common"));
        }
        // The result is inverted: true means denied, so callers stop the operation when it is
        // true.
        return !permitted;
    }

    /** 当前用户在页面所属应用与实体上有该权限项的组织，保持原顺序 */
    public static List<Long> searchCheckBatchTwo(List<Long> orgIds, IFormView view, String permItem) {
        List<Long> permitted = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), view.getEntityId(), permItem);
        // Keeps the order and duplicates of orgIds; each contains call scans the permitted list.
        return orgIds.stream().filter(permitted::contains).collect(Collectors.toList());
    }
}
