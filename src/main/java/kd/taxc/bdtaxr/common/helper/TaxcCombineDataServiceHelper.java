/*
 * Finds the org ids of taxpayer tax organizations the user may use, by matching the user's
 * permitted orgs against tctb_tax_main rows flagged as taxpayers.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务组织（tctb_tax_main）的组合查询
 */
public class TaxcCombineDataServiceHelper {
    /**
     * The same query with no extra filter.
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityNum, String permItemId) {
        return queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appId, entityNum, permItemId, null);
    }

    /** 用户在该应用、实体、权限项上有权的纳税人税务组织 id；filter 为附加条件，可空 */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityNum,
                                                                               String permItemId, QFilter filter) {
        List<Long> permOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, entityNum, permItemId);
        // Both conditions must hold: the row is marked as a taxpayer and its orgid is among the
        // permitted orgs. filter adds a further condition.
        QFilter qFilter = new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("orgid", "in", permOrgs));
        // distinct keeps each org id once even if several rows share it; the result is always a
        // success.
        List<Long> orgIds = QueryServiceHelper.query("tctb_tax_main", "orgid", new QFilter[] {qFilter, filter}).stream()
                .map(row -> row.getLong("orgid")).distinct().collect(Collectors.toList());
        return TaxResult.success(orgIds);
    }
}
