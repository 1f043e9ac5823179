package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织工具
 */
public class OrgUtils {
    /** 行政组织视图 */
    private static final long ADMIN_VIEW_ID = 1L;

    private OrgUtils() {
    }

    /** 本地默认的组织视图 */
    public static long getLocalDefaultViewId() {
        return ADMIN_VIEW_ID;
    }

    /** 组织在组织结构中的主键（文本），没有结构的组织略过 */
    public static List<String> getStructurePkidsByOrgId(List<String> orgIds) {
        List<Long> ids = orgIds.stream().map(Long::valueOf).collect(Collectors.toList());
        List<String> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "id", new QFilter[]{new QFilter("org", "in", ids)})) {
            result.add(row.getString("id"));
        }
        return result;
    }
}
