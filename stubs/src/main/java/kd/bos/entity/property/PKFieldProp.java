/* Stand-in for the host platform class kd.bos.entity.property.PKFieldProp. */
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
}
