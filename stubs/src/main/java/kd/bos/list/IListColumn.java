/* Stand-in for the host platform interface kd.bos.list.IListColumn: a column of a list. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
