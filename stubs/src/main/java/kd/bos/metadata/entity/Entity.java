/* Stand-in for the host platform class kd.bos.metadata.entity.Entity: the root entity of an entity's metadata, with its operations. */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

public class Entity {
    private final List<Operation> operations;

    public Entity(List<Operation> operations) {
        this.operations = operations;
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
