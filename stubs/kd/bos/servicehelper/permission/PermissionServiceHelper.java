// Stand-in for the host platform: the permission service. The orgs a user is permitted are the rows the host
// seeds in perm_userorg (none by default).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.query("perm_userorg", "org", new QFilter[]{new QFilter("user", "=", userId)}).stream()
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }
}
