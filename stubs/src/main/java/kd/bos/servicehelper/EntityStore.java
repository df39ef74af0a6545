/* Part of the stand-in for the host platform: the in-memory store of entity data (DynamicObjects by entity
 * number and primary key), with QFilter evaluation, select lists, order by and top for the query helpers.
 * An entity whose metadata names its "table" is one store with that table on the workflow route, as in the
 * platform: saving writes the row (fid the pk, f<field> columns, <table>_l rows per language where that table
 * exists), deleting removes it, and reading sees what SQL did to it. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

public final class EntityStore {
    /**
     * Objects live only in this map for the life of the JVM, keyed by entity number and then by
     * the pk's string form, so a Long 5 and a String "5" reach the same object. The platform
     * instead keeps entity data in its database; here, only entities whose metadata names a table
     * also get rows written there.
     */
    private static final Map<String, Map<String, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    /** The columns of each table; the route's script fixes them, also when it is run again. */
    private static final Map<String, List<String>> COLUMNS = new HashMap<>();
    private static final Pattern ALIAS = Pattern.compile("(?i)(.+?)(?:\\s+as)?\\s+(\\S+)");

    private EntityStore() {
    }

    /** Host side: empties the store, and the rows of its objects in their tables. */
    public static synchronized void clear() {
        DATA.forEach((entity, objects) -> objects.keySet().forEach(pk -> deleteRow(table(entity), pk)));
        DATA.clear();
    }

    /** Stores copies of the objects; new objects and entry rows (pk null or 0) get Long ids first. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            DATA.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(object.getPkValue()), copy(object, 0));
            writeRow(object);
        }
        return objects;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        readTable(entity);
        DynamicObject stored = pk == null ? null : objects(entity).get(String.valueOf(pk));
        return stored == null ? null : copy(stored, 0);
    }

    /** Copies of the stored objects that match all filters, in the order they were first saved. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        readTable(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : objects(entity).values()) {
            if (matches(object, filters)) {
                found.add(copy(object, 0));
            }
        }
        return found;
    }

    /** Removes the objects with these pks; returns how many there were. */
    public static synchronized int delete(String entity, Collection<?> pks) {
        int count = 0;
        for (Object pk : pks) {
            count += objects(entity).remove(String.valueOf(pk)) == null ? 0 : 1;
            deleteRow(table(entity), pk);
        }
        return count;
    }

    /**
     * Runs a query: the select list (comma separated; "field alias", "field as alias", dotted paths,
     * count(1)), the filters, the order by ("createdate desc, id"); skips start rows and keeps at most
     * top rows (all when top is negative).
     */
    public static synchronized DataSet query(String entity, String fields, QFilter[] filters, String orderBy,
        int start, int top) {
        EntityMetadataCache.getDataEntityType(entity); // as the platform, a query of an unknown entity fails
        readTable(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : objects(entity).values()) {
            if (matches(object, filters)) {
                found.add(object);
            }
        }
        sort(found, orderBy);
        List<String> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : fields.split(",")) {
            if (!item.isBlank()) {
                Matcher m = ALIAS.matcher(item.trim());
                paths.add(m.matches() ? m.group(1).trim() : item.trim());
                columns.add(m.matches() ? m.group(2) : item.trim());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (paths.size() == 1 && paths.get(0).toLowerCase().startsWith("count(")) {
            rows.add(Collections.singletonMap(columns.get(0), (long) found.size()));
            return new DataSet(columns, rows);
        }
        for (int i = start; i < found.size() && (top < 0 || rows.size() < top); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < paths.size(); c++) {
                Object value = values(found.get(i), paths.get(c)).get(0);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                row.put(columns.get(c), value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
            rows.add(row);
        }
        return new DataSet(columns, rows);
    }

    private static Map<String, DynamicObject> objects(String entity) {
        Map<String, DynamicObject> objects = DATA.get(entity);
        return objects == null ? new LinkedHashMap<>() : objects;
    }

    /** The table an entity's metadata names, or null. */
    private static String table(String entity) {
        JSONObject meta = MetadataFiles.read(entity);
        return meta == null ? null : meta.getString("table");
    }

    /** The lower-case column names of a table, none when there is no such table. */
    private static List<String> columns(String table) {
        return COLUMNS.computeIfAbsent(table, t -> {
            try {
                return DB.query(DBRoute.workflow, "SELECT * FROM " + t + " WHERE 1 = 0", null, rs -> {
                    List<String> names = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                    }
                    return names;
                });
            } catch (IllegalStateException e) {
                return Collections.emptyList();
            }
        });
    }

    /** A value as its column holds it: a referenced object by its pk, a multi-language text in its language. */
    private static Object column(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    private static void deleteRow(String table, Object pk) {
        if (table != null) {
            DB.execute(DBRoute.workflow, "DELETE FROM " + table + " WHERE fid = ?", new Object[] {pk});
            if (!columns(table + "_l").isEmpty()) {
                DB.execute(DBRoute.workflow, "DELETE FROM " + table + "_l WHERE fid = ?", new Object[] {pk});
            }
        }
    }

    /** Writes the object's row, and its rows of <table>_l per language, in place of the old ones. */
    private static void writeRow(DynamicObject object) {
        String table = table(object.getDataEntityType().getName());
        if (table == null) {
            return;
        }
        deleteRow(table, object.getPkValue());
        List<String> columns = columns(table);
        List<String> localeColumns = columns(table + "_l");
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<String, Map<String, Object>> locales = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = "f" + property.getName().toLowerCase();
            Object value = object.get(property.getName());
            if (columns.contains(name)) {
                names.add(name);
                values.add(column(value));
            }
            if (value instanceof ILocaleString && localeColumns.contains(name)) {
                ((Map<?, ?>) value).forEach((lang, text) ->
                    locales.computeIfAbsent(lang.toString(), k -> new LinkedHashMap<>()).put(name, text));
            }
        }
        DB.execute(DBRoute.workflow, "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
            + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        locales.forEach((lang, texts) -> {
            List<Object> row = new ArrayList<>(Arrays.asList(object.getPkValue(), lang));
            row.addAll(texts.values());
            DB.execute(DBRoute.workflow, "INSERT INTO " + table + "_l (fid, flocaleid, " + String.join(", ", texts.keySet())
                + ") VALUES (" + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.toArray());
        });
    }

    /** Brings the stored objects of an entity with a table in line with it: a row gone is an object gone, a
     * changed column the field's new value. */
    private static void readTable(String entity) {
        String table = table(entity);
        if (table == null || !DATA.containsKey(entity)) {
            return;
        }
        Map<String, Map<String, Object>> rows = DB.query(DBRoute.workflow, "SELECT * FROM " + table, null, rs -> {
            Map<String, Map<String, Object>> byPk = new HashMap<>();
            while (rs.next()) {
                Map<String, Object> columns = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                byPk.put(String.valueOf(columns.get("fid")), columns);
            }
            return byPk;
        });
        DATA.get(entity).values().removeIf(object -> !rows.containsKey(String.valueOf(object.getPkValue())));
        for (DynamicObject object : DATA.get(entity).values()) {
            Map<String, Object> row = rows.get(String.valueOf(object.getPkValue()));
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                String name = "f" + property.getName().toLowerCase();
                Object value = norm(row.get(name));
                Object held = norm(column(object.get(property.getName())));
                if (row.containsKey(name) && (value == null || held == null ? value != held : cmp(held, value) != 0)) {
                    if (object.get(property.getName()) instanceof ILocaleString) {
                        ((ILocaleString) object.get(property.getName())).setLocaleValue((String) value);
                    } else {
                        object.set(property.getName(), ((FieldProp) property).convert(row.get(name)));
                    }
                }
            }
        }
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            object.set("id", IDS.incrementAndGet());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).isEntry()) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy over the object's type; a referenced object is copied from its stored state when stored. */
    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                rows.forEach(row -> copied.add(copy(row, depth)));
                value = copied;
            } else if (value instanceof DynamicObject && depth < 4) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = objects(ref.getDataEntityType().getName()).get(String.valueOf(ref.getPkValue()));
                value = copy(stored == null ? ref : stored, depth + 1);
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).clone();
            }
            target.set(property.getName(), value);
        }
        return target;
    }

    private static boolean matches(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(object, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject object, QFilter filter) {
        boolean result = false;
        String cp = filter.getCP().trim().toLowerCase();
        for (String path : "ftlike".equals(cp) ? filter.getProperty().split(",") : new String[] {filter.getProperty()}) {
            for (Object value : values(object, path.trim())) {
                result |= compare(cp, norm(value), filter.getValue());
            }
        }
        for (QFilterNest nest : filter.getNests(false)) {
            boolean nested = test(object, nest.getFilter());
            result = "OR".equalsIgnoreCase(nest.getOp()) ? result || nested : result && nested;
        }
        return result;
    }

    /** The values at a dotted path; entries (and multi-basedata) give one value a row, none gives [null]. */
    private static List<Object> values(DynamicObject object, String path) {
        List<Object> current = new ArrayList<>();
        if (path.matches("-?\\d+")) {
            current.add(Integer.valueOf(path));
            return current;
        }
        current.add(object);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject) {
                    Object value = ((DynamicObject) item).get(segment);
                    if (value instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) value);
                    } else {
                        next.add(value);
                    }
                }
            }
            current = next;
        }
        if (current.isEmpty()) {
            current.add(null);
        }
        return current;
    }

    private static boolean compare(String cp, Object actual, Object expected) {
        switch (cp) {
            case "in":
            case "not in":
                if (actual == null) {
                    return false;
                }
                boolean in = false;
                for (Object item : list(expected)) {
                    Object n = norm(item);
                    in |= n != null && cmp(actual, n) == 0;
                }
                return in == "in".equals(cp);
            case "like":
                return actual != null && expected != null && Pattern.compile(
                    "\\Q" + expected.toString().replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual.toString()).matches();
            case "ftlike":
                String text = String.valueOf(expected);
                for (String token : text.substring(text.indexOf('#') + 1).split("\b")) {
                    if (actual != null && actual.toString().toLowerCase().contains(token.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            default:
        }
        Object n = norm(expected);
        if (actual == null || n == null) {
            return "=".equals(cp) && actual == n;
        }
        int c = cmp(actual, n);
        switch (cp) {
            case "=": return c == 0;
            case "<>": case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static List<?> list(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Collections.singletonList(value);
    }

    /** A value as compared: a referenced object by its pk, a number as BigDecimal, a text in its language. */
    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static int cmp(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static long time(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = (x, y) -> {
                Object a = norm(values(x, parts[0]).get(0));
                Object b = norm(values(y, parts[0]).get(0));
                return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : cmp(a, b);
            };
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        objects.sort(order);
    }
}
