/*
 * Looks up ids of tax organizations held in tctb_tax_main, narrowed by the current user's
 * permissions. Each query gets the permitted org ids for the user in the request context and
 * builds a filter on orgid. It hands that filter to queryTaxOrgIds, which returns org ids ordered
 * by org number with duplicates removed. The status lookup reads the same entity for a single org.
 */
package kd.taxc.tctrc.business.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tctrc.common.util.OrgUtils;

/**
 * 税务组织（税务主体信息 tctb_tax_main）查询。
 */
public class TctrcTaxorgCommonBusiness {
    private static final String APP_ID = "tctrc";
    private static final String RISK_RESULT = "tctrc_risk_run_result";
    private static final String TAX_MAIN = "tctb_tax_main";
    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47156aff000000ac";

    /** 当前用户有风险结果查看权限、且为纳税人的税务主体组织ID */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        return TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), APP_ID,
                RISK_RESULT, PERM_ITEM_VIEW).getData();
    }

    /** 当前用户在该应用、实体上有该权限项的税务组织，按组织编码排序 */
    public static List<Long> queryOrgIdWithPerm(String appId, String entity, String permItem) {
        // Permission orgs are read for the user of the current request, so the result depends on
        // who calls.
        List<Long> permitted = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), appId, entity, permItem);
        return queryTaxOrgIds(new QFilter("orgid", "in", permitted));
    }

    /** 当前用户有查看权限的税务组织 */
    public static List<Long> queryTaxcOrgIdWithPerm() {
        // Passes a null app id, together with the tax-main entity and the view permission item.
        return queryOrgIdWithPerm(null, TAX_MAIN, PERM_ITEM_VIEW);
    }

    /** 组织及其下级中，具有所给组织属性之一、且当前用户在该实体上有查看权限的税务组织 */
    public static List<Long> queryOrgIdByOrgAttrAndParentOrg(List<Long> orgAttrIds, Long parentOrgId, String entity) {
        // A null or empty attribute list returns a new empty list before any query runs.
        if (orgAttrIds == null || orgAttrIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), Collections.singletonList(parentOrgId), true);
        List<Long> permitted = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), null, entity, PERM_ITEM_VIEW);
        // An org is kept only when all three conditions hold: it is under the parent, it is
        // permitted, and it carries one of the attributes.
        return queryTaxOrgIds(new QFilter("orgid", "in", orgIds).and("orgid", "in", permitted).and("orgattr", "in", orgAttrIds));
    }

    /** 税务组织的状态（"1" 已启用，"0" 未启用）；不是税务组织时为 null */
    public static String getOrgStatusById(String orgId) {
        // orgId must be numeric text, because Long.valueOf throws NumberFormatException otherwise,
        // including for null.
        DynamicObject row = QueryServiceHelper.queryOne(TAX_MAIN, "status", new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))});
        return row == null ? null : row.getString("status");
    }

    private static List<Long> queryTaxOrgIds(QFilter filter) {
        // Rows arrive sorted by orgid.number. distinct keeps the first occurrence, so the order by
        // number survives deduplication.
        return QueryServiceHelper.query(TAX_MAIN, "orgid", new QFilter[]{filter}, "orgid.number").stream()
                .map(p -> p.getLong("orgid")).distinct().collect(Collectors.toList());
    }
}
