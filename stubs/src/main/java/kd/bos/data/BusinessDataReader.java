/* Stand-in for the host platform class kd.bos.data.BusinessDataReader: reads platform objects by id; the stand-in reads design metadata (DesignFormMeta), stored as data_xml in the rows of entity bos_formmeta, whose id is the number. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** The design metadata of the form with that id, or null when none is stored. */
    public static Object read(Object pk, DynamicObjectType type, boolean loadReferenceData) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "data_xml", new QFilter[] {new QFilter("number", "=", pk)});
        return row == null ? null : new DesignFormMeta(row.getString("data_xml"));
    }
}
