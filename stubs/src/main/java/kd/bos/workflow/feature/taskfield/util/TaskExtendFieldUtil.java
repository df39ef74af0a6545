/* Stand-in for the host platform class kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil: the fields of an entity that a filter may use. */
package kd.bos.workflow.feature.taskfield.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public final class TaskExtendFieldUtil {
    private TaskExtendFieldUtil() {
    }

    /** The entity's fields, those of its entries included, by name. */
    public static Map<String, IDataEntityProperty> filterTaskBusinessField(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
    }
}
