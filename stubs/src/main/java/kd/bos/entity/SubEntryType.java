/* Stand-in for the host platform class kd.bos.entity.SubEntryType: the row type of an entry inside an entry. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
}
