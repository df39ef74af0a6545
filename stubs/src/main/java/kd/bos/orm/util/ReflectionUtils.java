/* Stand-in for the host platform class kd.bos.orm.util.ReflectionUtils: reflection helpers. */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
