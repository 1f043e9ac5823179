// Stand-in for the host platform: the entity metadata, read from the application's metadata file.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
