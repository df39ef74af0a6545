/* Stand-in for the host platform class kd.bos.workflow.engine.WfUtils: the workflow's helpers (empty checks, text, time, the entity's app, the operation log, which the stand-in keeps in memory). */
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormMetadataCache;

public final class WfUtils {
    /** One operation log entry: the entity, the operation key, its name and the description. */
    public record OpLog(String entityNumber, String operationKey, String operationName, String description) {
    }

    private static final List<OpLog> OP_LOGS = new ArrayList<>();

    private WfUtils() {
    }

    /**
     * True for null, blank text, a locale text without any non-blank value, an empty collection,
     * map or array, and the 0 of an unsaved Long or Integer key.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).values().stream().allMatch(WfUtils::isEmpty);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyForCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> collection) {
        return !isEmptyForCollection(collection);
    }

    /** True when the value's text is not blank. */
    public static boolean isNotEmptyString(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static String listToString(Collection<?> list, String separator) {
        return list == null ? "" : list.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static Date now() {
        return new Date();
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The app of a form or entity, from its metadata. */
    public static String getAppIdForEntity(String entityNumber) {
        return FormMetadataCache.getFormConfig(entityNumber).getAppId();
    }

    /** Writes an operation log; the description is formatted with the arguments. */
    public static void addOpLog(String entityNumber, String operationKey, MultiLangEnumBridge operationName,
            MultiLangEnumBridge description, Object... args) {
        synchronized (OP_LOGS) {
            OP_LOGS.add(new OpLog(entityNumber, operationKey, operationName.loadKDString(),
                String.format(description.loadKDString(), args)));
        }
    }

    /** Host side: the operation logs written so far. */
    public static List<OpLog> opLogs() {
        synchronized (OP_LOGS) {
            return new ArrayList<>(OP_LOGS);
        }
    }
}
