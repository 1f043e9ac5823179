// Stand-in for the host platform: the permission service, from rows the host seeds (none by default): the orgs a
// user is permitted are the rows of perm_userorg; the administrators are the users perm_admin names.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Query;

public class PermissionServiceHelper {
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.query("perm_userorg", "org", new QFilter[]{new QFilter("user", "=", userId)}).stream()
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }

    public static boolean isAdminUser(long userId) {
        return !Query.load("perm_admin", new QFilter[]{new QFilter("user", "=", userId)}, null).isEmpty();
    }
}
