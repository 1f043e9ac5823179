// Stand-in for the host platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import java.util.Collection;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    /** The table the entity is stored in. */
    String getAlias();

    IDataEntityProperty getProperty(String name);

    Collection<? extends IDataEntityProperty> getProperties();

    /** The caption, or null when the metadata gives none. */
    LocaleString getDisplayName();

    /** The entity an entry belongs to; null for a main entity. */
    IDataEntityType getParent();
}
