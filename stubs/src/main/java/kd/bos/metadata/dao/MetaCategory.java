/* Stand-in for the host platform class kd.bos.metadata.dao.MetaCategory: the kinds of metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
