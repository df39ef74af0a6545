/* Stand-in for the host platform class kd.bos.entity.property.TextAreaProp. */
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
