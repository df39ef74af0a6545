/* Stand-in for the host platform class kd.bos.entity.property.TextProp. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
