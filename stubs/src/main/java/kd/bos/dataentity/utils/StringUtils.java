/* Stand-in for the host platform class kd.bos.dataentity.utils.StringUtils: blank checks on any value's text. */
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for null or a value whose text is empty or only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
