/*
 * Reads the accounting orgs mapped to one tax org from tctb_org_relation and returns them as a
 * successful TaxResult.
 */
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务组织与核算组织的对应关系（tctb_org_relation）
 */
public class OrgRelationDataServiceHelper {
    /** 税务组织对应的核算组织 id */
    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        // Every relation row for the tax org contributes its accountingorg. distinct removes
        // repeats, and no rows give an empty successful list.
        List<Long> ids = QueryServiceHelper.query("tctb_org_relation", "accountingorg",
                new QFilter[] {new QFilter("taxorg", "=", taxOrgId)}).stream()
                .map(row -> row.getLong("accountingorg")).distinct().collect(Collectors.toList());
        return TaxResult.success(ids);
    }
}
