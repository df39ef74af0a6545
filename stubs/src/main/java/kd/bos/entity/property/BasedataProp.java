/* Stand-in for the host platform class kd.bos.entity.property.BasedataProp: a reference to another entity's object. */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
}
