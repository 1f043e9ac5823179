// Stand-in for the host platform: the permission service, from rows the host seeds (none by default). A permission
// row (perm_orgperm) grants a user a permission item of an entity on an org (an empty entity or item grants all);
// the administrators are the users perm_admin names.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class PermissionServiceHelper {
    /** The orgs on which the user holds the permission item of the entity (the app is not checked here). */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId)
                .and(new QFilter("entity", "=", entityNum).or("entity", "is null", null))
                .and(new QFilter("permitem", "=", permItemId).or("permitem", "is null", null));
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : Query.load("perm_orgperm", new QFilter[]{filter}, null)) {
            long orgId = row.getLong("org_id");
            if (orgId != 0L && !result.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    public static boolean isAdminUser(long userId) {
        return !Query.load("perm_admin", new QFilter[]{new QFilter("user", "=", userId)}, null).isEmpty();
    }
}
