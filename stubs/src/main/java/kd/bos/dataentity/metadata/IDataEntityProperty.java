/* Stand-in for the host platform interface kd.bos.dataentity.metadata.IDataEntityProperty: one property of an entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Object getParent();
}
