/* Stand-in for the host platform class kd.bos.entity.property.MuliLangTextProp. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
