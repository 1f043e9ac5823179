// Stand-in for the host platform: a property of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The column the property is stored in. */
    String getAlias();

    LocaleString getDisplayName();

    /** The entity or entry the property belongs to. */
    IDataEntityType getParent();

    /** The property's value in a data object of its entity. */
    Object getValue(Object dataEntity);
}
