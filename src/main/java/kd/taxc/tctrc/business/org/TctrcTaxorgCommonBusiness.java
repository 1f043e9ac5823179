package kd.taxc.tctrc.business.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tctrc.common.util.OrgUtils;

/**
 * 税务组织（税务主体信息 tctb_tax_main）的查询
 */
public class TctrcTaxorgCommonBusiness {
    private static final String TAX_MAIN = "tctb_tax_main";
    /** 查看权限项 */
    private static final String PERM_VIEW = "47156aff000000ac";

    private TctrcTaxorgCommonBusiness() {
    }

    /** 当前用户在该应用、实体上有该权限项的税务组织，按组织编码排序 */
    public static List<Long> queryOrgIdWithPerm(String appId, String entity, String permItem) {
        List<Long> permitted = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), appId, entity, permItem);
        return queryTaxOrgIds(new QFilter("orgid", "in", permitted));
    }

    /** 当前用户有查看权限的税务组织 */
    public static List<Long> queryTaxcOrgIdWithPerm() {
        return queryOrgIdWithPerm(null, TAX_MAIN, PERM_VIEW);
    }

    /** 组织及其下级中，具有所给组织属性之一、且当前用户在该实体上有查看权限的税务组织 */
    public static List<Long> queryOrgIdByOrgAttrAndParentOrg(List<Long> orgAttrIds, Long parentOrgId, String entity) {
        if (orgAttrIds == null || orgAttrIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), Collections.singletonList(parentOrgId), true);
        List<Long> permitted = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), null, entity, PERM_VIEW);
        return queryTaxOrgIds(new QFilter("orgid", "in", orgIds).and("orgid", "in", permitted).and("orgattr", "in", orgAttrIds));
    }

    /** 税务组织的状态（"1" 已启用，"0" 未启用）；不是税务组织时为 null */
    public static String getOrgStatusById(String orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(TAX_MAIN, "status", new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))});
        return row == null ? null : row.getString("status");
    }

    private static List<Long> queryTaxOrgIds(QFilter filter) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN, "orgid", new QFilter[]{filter}, "orgid.number")) {
            if (!result.contains(row.getLong("orgid"))) {
                result.add(row.getLong("orgid"));
            }
        }
        return result;
    }
}
