// Stand-in for the host platform: code rules as seeded rows of bos_coderule {billobject, prefix, serial}:
// a number is the prefix and the serial in five digits; taking one raises the rule's serial.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class CodeRuleServiceImpl implements ICodeRuleService {
    @Override
    public synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        // dataEntity and orgId are ignored here, while the platform's rules can use them for
        // number segments and org serials.
        DynamicObject rule = rule(entityName);
        if (rule == null) {
            return "";
        }
        rule.set("serial", rule.getLong("serial") + 1);
        Store.save(rule);
        return rule.getString("prefix") + String.format("%05d", rule.getLong("serial"));
    }

    private static DynamicObject rule(String entityName) {
        java.util.List<DynamicObject> rules = Query.load("bos_coderule", new QFilter[]{new QFilter("billobject", "=", entityName)}, null);
        return rules.isEmpty() ? null : rules.get(0);
    }
}
