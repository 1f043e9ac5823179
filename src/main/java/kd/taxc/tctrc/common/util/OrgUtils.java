/*
 * Organisation lookups used by the tax module. They map organisation ids to structure ids and list
 * the tax organisations the current user may access. They also expand organisations to their
 * subordinates in the fixed view from getLocalDefaultViewId.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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
        // A fixed constant, which getChildrenIds uses as the view for resolving subordinates.
        return ADMIN_VIEW_ID;
    }

    /** 组织在组织结构中的主键（文本），没有结构的组织略过 */
    public static List<String> getStructurePkidsByOrgId(List<String> orgIds) {
        // Text ids are parsed to Long for the in filter, and a non-numeric id throws
        // NumberFormatException. The result follows query order, not the order of orgIds, and an
        // organisation with several structure rows contributes several ids.
        List<Long> ids = orgIds.stream().map(Long::valueOf).collect(Collectors.toList());
        List<String> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "id", new QFilter[]{new QFilter("org", "in", ids)})) {
            result.add(row.getString("id"));
        }
        return result;
    }

    /** 当前用户有权的税务组织（tctb_tax_main 行：orgid、orgname），filter 为附加条件，可空 */
    public static DynamicObjectCollection getTaxOrgListHasPermission(QFilter filter) {
        List<Long> permOrgs = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), "tctrc",
                "tctb_tax_main", "47150e89000000ac");
        // The caller's filter sits in the same array as the permission filter, so both restrict
        // the rows; the alias orgname exposes the organisation's name.
        return QueryServiceHelper.query("tctb_tax_main", "id,orgid,orgid.name as orgname",
                new QFilter[] {new QFilter("orgid", "in", permOrgs), filter});
    }

    /** 这些组织及其全部下级组织的 id */
    public static List<Long> getChildrenIds(List<Long> orgIds) {
        // Subordinates are resolved only in the view from getLocalDefaultViewId, so a change there
        // changes this result.
        return OrgUnitServiceHelper.getAllSubordinateOrgs(getLocalDefaultViewId(), orgIds, true);
    }
}
