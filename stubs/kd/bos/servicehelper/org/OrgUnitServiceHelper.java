// Stand-in for the host platform: the org service. The org tree is the org rows (bos_org) and their parents,
// one tree whatever the view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class OrgUnitServiceHelper {
    /** Every org below the given ones (and the given ones when includeSelf), in tree order. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                result.add(orgId);
            }
            addChildren(orgId, result);
        }
        return new ArrayList<>(result);
    }

    private static void addChildren(Long orgId, Set<Long> result) {
        for (DynamicObject child : Query.load("bos_org", new QFilter[]{new QFilter("parent", "=", orgId)}, null)) {
            if (result.add((Long) child.getPkValue())) {
                addChildren((Long) child.getPkValue(), result);
            }
        }
    }
}
