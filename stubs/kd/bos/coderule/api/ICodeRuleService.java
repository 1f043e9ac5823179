// Stand-in for the host platform: the code rule service (bill numbers from the rule of an entity).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** Takes the next number of the entity's rule; empty without a rule. */
    String getNumber(String entityName, DynamicObject dataEntity, String orgId);
}
