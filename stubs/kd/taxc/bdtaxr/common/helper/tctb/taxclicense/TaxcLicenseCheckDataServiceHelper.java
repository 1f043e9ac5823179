// Stand-in for the licence service: it always refuses, so no org is licensed for any application.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {
    /** The orgs licensed for the application and licence group: always refused, with no orgs. */
    public static TaxResult<List<Long>> getOrgByAppId(String appId, String group) {
        return TaxResult.fail();
    }
}
