/* Stand-in for the host platform class kd.bos.metadata.entity.operation.Operation: an operation of an entity. */
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {
    private final String key;
    private final LocaleString name;

    public Operation(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
