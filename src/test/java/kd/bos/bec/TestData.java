package kd.bos.bec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds entity data through the platform's save, as the tests of every part do. */
public final class TestData {
    private TestData() {
    }

    /** Saves an object of the entity with the given field values, each converted to its field's type. */
    public static DynamicObject save(String entity, Object... values) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject object = new DynamicObject(type);
        // Values alternate field key and value. An odd count throws at values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            // The cast requires each key to name a FieldProp of the entity.
            object.set((String) values[i], ((FieldProp) type.getProperty((String) values[i])).convert(values[i + 1]));
        }
        // Returns the saved object, which carries the primary key that the tests pass on.
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }
}
