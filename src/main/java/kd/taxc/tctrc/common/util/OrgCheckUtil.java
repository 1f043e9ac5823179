package kd.taxc.tctrc.common.util;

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
        boolean permitted = StringUtil.isNotEmpty(orgId) && PermissionServiceHelper
                .getAllPermissionOrgs(RequestContext.get().getCurrUserId(), appId, entityId, "47156aff000000ac")
                .contains(Long.valueOf(orgId));
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("当前用户没有该组织的权限。", "OrgCheckUtil_0", "taxc-tctrc-common"));
        }
        return !permitted;
    }
}
