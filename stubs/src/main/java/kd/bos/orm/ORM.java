/* Stand-in for the host platform class kd.bos.orm.ORM: object access to entity data in the stand-in's
 * in-memory store, and DataSet rows turned into plain objects. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.EntityStore;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Whether the entity has an object with that pk. */
    public boolean exists(String entityName, Object pk) {
        return EntityStore.load(entityName, pk) != null;
    }

    /**
     * Plain objects of the DataSet's rows: skips start rows, keeps at most limit (all when negative);
     * their type has one property a column, named in lower case.
     */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String column : ds.getColumnNames()) {
            FieldProp property = FieldProp.of(column.toLowerCase(), "text");
            property.setParent(type);
            type.addProperty(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (int i = 0; ds.hasNext() && (limit < 0 || rows.size() < limit); i++) {
            Row row = ds.next();
            if (i >= start) {
                DynamicObject object = new DynamicObject(type);
                ds.getColumnNames().forEach(column -> object.set(column.toLowerCase(), row.get(column)));
                rows.add(object);
            }
        }
        return rows;
    }
}
