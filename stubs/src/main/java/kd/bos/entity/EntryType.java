/* Stand-in for the host platform class kd.bos.entity.EntryType: the row type of an entry. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
}
