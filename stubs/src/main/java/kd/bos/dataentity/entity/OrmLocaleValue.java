/* Stand-in for the host platform class kd.bos.dataentity.entity.OrmLocaleValue: the stored form of a multi-language field. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
