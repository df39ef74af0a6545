/* Stand-in for the host platform class kd.bos.metadata.entity.EntityMetadata: an entity's runtime metadata. */
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final Entity rootEntity;

    public EntityMetadata(Entity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }
}
