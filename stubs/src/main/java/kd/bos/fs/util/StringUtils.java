/* Stand-in for the host platform class kd.bos.fs.util.StringUtils: null-safe text checks. */
package kd.bos.fs.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
