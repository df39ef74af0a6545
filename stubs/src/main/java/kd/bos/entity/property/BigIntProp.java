/* Stand-in for the host platform class kd.bos.entity.property.BigIntProp. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
}
