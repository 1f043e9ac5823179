// Stand-in for the host platform: permissions, from rows the host seeds (none by default).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import standin.Query;

public class PermissionServiceHelper {
    /** Whether the user is an administrator: a perm_admin row names the user. */
    public static boolean isAdminUser(long userId) {
        return !Query.load("perm_admin", new QFilter[]{new QFilter("user", "=", userId)}, null).isEmpty();
    }
}
