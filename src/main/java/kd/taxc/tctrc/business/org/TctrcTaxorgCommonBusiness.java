package kd.taxc.tctrc.business.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 税务组织查询。
 */
public class TctrcTaxorgCommonBusiness {
    private static final String APP_ID = "tctrc";
    private static final String RISK_RESULT = "tctrc_risk_run_result";
    private static final String PERM_VIEW = "view";

    /** 当前用户有风险结果查看权限、且为纳税人的税务主体组织ID */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        List<Long> permOrgIds = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), APP_ID, RISK_RESULT, PERM_VIEW);
        QFilter filter = new QFilter("istaxpayer", "=", Boolean.TRUE).and("orgid", "in", permOrgIds);
        return QueryServiceHelper.query("tctb_tax_main", "orgid", filter.toArray()).stream()
                .map(p -> p.getLong("orgid")).distinct().collect(Collectors.toList());
    }
}
