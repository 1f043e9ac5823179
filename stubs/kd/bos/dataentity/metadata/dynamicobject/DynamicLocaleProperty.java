// Stand-in for the host platform: a multi-language text field; its texts per language are its item type,
// kept in the entity's language table (the entity's table with "_l").
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name, String alias) {
        super(name, alias, "localetext", null);
    }
}
