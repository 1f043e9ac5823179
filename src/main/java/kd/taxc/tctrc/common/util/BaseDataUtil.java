/*
 * Returns the organization id of the current request, turning 0 into null so that callers can tell
 * when no organization is set.
 */
package kd.taxc.tctrc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * 基础资料的默认值
 */
public class BaseDataUtil {
    private BaseDataUtil() {
    }

    /** 页面的默认组织：当前登录组织，无登录组织时为 null */
    public static Long getDefaultOrg(IFormView view) {
        long orgId = RequestContext.get().getOrgId();
        return orgId == 0L ? null : orgId;
    }
}
