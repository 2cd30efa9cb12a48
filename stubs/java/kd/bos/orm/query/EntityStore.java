// Stand-in for the host platform: the small object layer behind the query, load, save and delete
// helpers. It reads the entity types of EntityMetadataCache (entities/*.json) and works on their
// tables by SQL: a property path in a select item or a filter ("user.enable",
// "lic_licensedetail.group.type") becomes left joins of the ref, entry and localized (<table>_l,
// current language) tables; names match without regard to case.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class EntityStore {

    /** Refs of refs are loaded this deep; deeper ones hold only their id. */
    private static final int MAX_REF_DEPTH = 3;

    private static final Set<String> COMPARES = Set.of("=", "<>", ">", ">=", "<", "<=");

    /**
     * Plain rows, each keyed by the select items as written.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        Select select = new Select(mapped(entity));
        List<String> items = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        StringJoiner expressions = new StringJoiner(", ");
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                Column column = select.column(item);
                items.add(item.trim());
                columns.add(column);
                expressions.add(column.expression);
            }
        }
        String where = select.where(filters);
        DynamicObjectType rowType = new DynamicObjectType(select.root.getName());
        return DB.query(DBRoute.base, "select " + expressions + select.from() + where, select.params(), rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < items.size(); i++) {
                    row.set(items.get(i), fromDb(value(rs, i + 1), columns.get(i).kind));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static boolean exists(String entity, QFilter[] filters) {
        Select select = new Select(mapped(entity));
        String where = select.where(filters);
        return DB.query(DBRoute.base, "select t0." + pkColumn(select.root) + select.from() + where, select.params(),
                ResultSet::next);
    }

    /**
     * Whole objects of the entity type: every field, refs as their objects, entries as collections,
     * localized fields as ILocaleString of every language.
     */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        MainEntityType type = mapped(entity);
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids(type, filters)) {
            DynamicObject object = read(type, id, loaded, 0);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /**
     * Updates the objects whose id has a row and inserts the others; an object without id gets one
     * from the database first. Entry rows are written again with their header.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDataEntityType();
            if (type.getAlias() == null) {
                throw new IllegalArgumentException("not an object of a mapped entity: " + type.getName());
            }
            Object id = object.getPkValue();
            boolean exists = !isEmptyId(id) && DB.query(DBRoute.base, "select 1 from " + type.getAlias() + " where "
                    + pkColumn(type) + " = ?", new Object[] {id}, ResultSet::next);
            if (isEmptyId(id)) {
                object.set("id", newId(type));
            }
            write(type, object, exists, null, 0);
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        MainEntityType type = mapped(entity);
        for (Object id : ids(type, filters)) {
            deleteRows(type, pkColumn(type), id);
        }
    }

    private static MainEntityType mapped(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null || type.getAlias() == null) {
            throw new IllegalArgumentException("entity not mapped: " + entity);
        }
        return type;
    }

    private static DynamicObjectType target(DynamicObjectType type, String field) {
        DynamicObjectType target = type.getTarget(field);
        if (target == null) {
            throw new IllegalArgumentException("field " + field + " of " + type.getName() + " points at an entity not mapped: "
                    + type.getFieldType(field));
        }
        return target;
    }

    private static List<Object> ids(DynamicObjectType type, QFilter[] filters) {
        Select select = new Select(type);
        String where = select.where(filters);
        String pk = "t0." + pkColumn(type);
        return DB.query(DBRoute.base, "select distinct " + pk + select.from() + where + " order by " + pk,
                select.params(), rs -> {
                    List<Object> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(fromDb(rs.getObject(1), idKind(type)));
                    }
                    return ids;
                });
    }

    private static DynamicObject read(DynamicObjectType type, Object id, Map<String, DynamicObject> loaded, int depth) {
        String key = type.getName() + "#" + id;
        if (!loaded.containsKey(key)) {
            List<DynamicObject> objects = readRows(type, pkColumn(type), id, loaded, depth);
            loaded.put(key, objects.isEmpty() ? null : objects.get(0));
        }
        return loaded.get(key);
    }

    /**
     * The objects of the rows whose column has the value (entry rows in their order).
     */
    private static List<DynamicObject> readRows(DynamicObjectType type, String column, Object value,
            Map<String, DynamicObject> loaded, int depth) {
        String order = type.isEntry() && "fid".equals(column) ? " order by fseq" : "";
        List<Map<String, Object>> rows = DB.query(DBRoute.base, "select * from " + type.getAlias() + " where " + column
                + " = ?" + order, new Object[] {value}, EntityStore::rows);
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(type);
            Object id = fromDb(cell(type, row, pkColumn(type)), idKind(type));
            object.set("id", id);
            for (Map.Entry<String, String> field : type.getFields().entrySet()) {
                String name = field.getKey();
                String kind = kind(field.getValue());
                if ("ref".equals(kind)) {
                    DynamicObjectType target = target(type, name);
                    Object refId = fromDb(cell(type, row, "f" + name + "id"), idKind(target));
                    object.set(name, isEmptyId(refId) ? null : refObject(target, refId, loaded, depth + 1));
                } else if ("entry".equals(kind)) {
                    object.getDynamicObjectCollection(name).addAll(readRows(target(type, name), "fid", id, loaded, depth));
                } else if (!"locale".equals(kind)) {
                    object.set(name, fromDb(cell(type, row, "f" + name), kind));
                }
            }
            readLocales(type, object);
            objects.add(object);
        }
        return objects;
    }

    /**
     * The referenced object; when its row is missing or it lies too deep, an object holding only the id.
     */
    private static DynamicObject refObject(DynamicObjectType target, Object id, Map<String, DynamicObject> loaded,
            int depth) {
        DynamicObject object = depth <= MAX_REF_DEPTH ? read(target, id, loaded, depth) : null;
        if (object == null) {
            object = new DynamicObject(target);
            object.set("id", id);
        }
        return object;
    }

    private static void readLocales(DynamicObjectType type, DynamicObject object) {
        List<String> names = localeFields(type);
        if (names.isEmpty()) {
            return;
        }
        Map<String, ILocaleString> texts = new HashMap<>();
        names.forEach(name -> texts.put(name, new LocaleString()));
        List<Map<String, Object>> rows = DB.query(DBRoute.base, "select * from " + type.getAlias() + "_l where fid = ?",
                new Object[] {object.getPkValue()}, EntityStore::rows);
        for (Map<String, Object> row : rows) {
            String lang = String.valueOf(row.get("flocaleid")).trim();
            names.forEach(name -> texts.get(name).put(lang, (String) fromDb(cell(type, row, "f" + name), "text")));
        }
        texts.forEach(object::set);
    }

    private static void write(DynamicObjectType type, DynamicObject object, boolean exists, Object headerId, int seq) {
        Object id = object.getPkValue();
        Map<String, Object> columns = new LinkedHashMap<>();
        if (type.isEntry() && headerId != null) {
            columns.put("fid", headerId);
            columns.put("fseq", seq);
        }
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            String name = field.getKey();
            String kind = kind(field.getValue());
            Object value = object.get(name);
            if ("ref".equals(kind)) {
                Object refId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                boolean longId = !target(type, name).isTextId();
                columns.put("f" + name + "id", refId == null && longId ? (Object) 0L : refId);
            } else if (!"entry".equals(kind) && !"locale".equals(kind) && (value != null || exists)) {
                // a new row leaves unset fields to the column defaults
                columns.put("f" + name, toDb(value, kind));
            }
        }
        String table = type.getAlias();
        String pk = pkColumn(type);
        if (exists) {
            if (!columns.isEmpty()) {
                StringJoiner sets = new StringJoiner(", ");
                columns.keySet().forEach(column -> sets.add(column + " = ?"));
                List<Object> params = new ArrayList<>(columns.values());
                params.add(id);
                DB.execute(DBRoute.base, "update " + table + " set " + sets + " where " + pk + " = ?", params.toArray());
            }
        } else {
            columns.put(pk, id);
            insert(table, columns);
        }
        writeLocales(type, object);
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            if ("entry".equals(kind(field.getValue()))) {
                DynamicObjectType entryType = target(type, field.getKey());
                deleteRows(entryType, "fid", id);
                int entrySeq = 0;
                for (DynamicObject row : object.getDynamicObjectCollection(field.getKey())) {
                    if (isEmptyId(row.getPkValue())) {
                        row.set("id", newId(entryType));
                    }
                    write(entryType, row, false, id, ++entrySeq);
                }
            }
        }
    }

    /**
     * Writes the localized fields again, one row of <table>_l per language; a plain text counts for
     * the current language.
     */
    private static void writeLocales(DynamicObjectType type, DynamicObject object) {
        List<String> names = localeFields(type);
        if (names.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> byLang = new TreeMap<>();
        for (String name : names) {
            Object value = object.get(name);
            Map<String, String> texts = value instanceof ILocaleString ? (ILocaleString) value
                    : value == null ? Collections.emptyMap() : Collections.singletonMap(lang(), value.toString());
            texts.forEach((lang, text) -> byLang.computeIfAbsent(lang, key -> new LinkedHashMap<>()).put("f" + name, text));
        }
        DB.execute(DBRoute.base, "delete from " + type.getAlias() + "_l where fid = ?", new Object[] {object.getPkValue()});
        byLang.forEach((lang, texts) -> {
            Map<String, Object> columns = new LinkedHashMap<>();
            columns.put("fid", object.getPkValue());
            columns.put("flocaleid", lang);
            columns.putAll(texts);
            insert(type.getAlias() + "_l", columns);
        });
    }

    private static void insert(String table, Map<String, Object> columns) {
        StringJoiner marks = new StringJoiner(", ");
        columns.keySet().forEach(column -> marks.add("?"));
        DB.execute(DBRoute.base, "insert into " + table + " (" + String.join(", ", columns.keySet()) + ") values ("
                + marks + ")", columns.values().toArray());
    }

    /**
     * Deletes the rows whose column has the value, with their localized texts and (for a header)
     * their entry rows.
     */
    private static void deleteRows(DynamicObjectType type, String column, Object value) {
        Object[] params = {value};
        if (!type.isEntry()) {
            for (Map.Entry<String, String> field : type.getFields().entrySet()) {
                if ("entry".equals(kind(field.getValue()))) {
                    deleteRows(target(type, field.getKey()), "fid", value);
                }
            }
        }
        String table = type.getAlias();
        if (!localeFields(type).isEmpty()) {
            DB.execute(DBRoute.base, "delete from " + table + "_l where fid in (select " + pkColumn(type) + " from "
                    + table + " where " + column + " = ?)", params);
        }
        DB.execute(DBRoute.base, "delete from " + table + " where " + column + " = ?", params);
    }

    private static Object newId(DynamicObjectType type) {
        long id = DB.genLongId(type.getAlias());
        return type.isTextId() ? String.valueOf(id) : (Object) id;
    }

    private static List<String> localeFields(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        type.getFields().forEach((name, fieldType) -> {
            if ("locale".equals(fieldType)) {
                names.add(name);
            }
        });
        return names;
    }

    private static String pkColumn(DynamicObjectType type) {
        return type.isEntry() ? "fentryid" : "fid";
    }

    private static String idKind(DynamicObjectType type) {
        return type.isTextId() ? "text" : "long";
    }

    /** "ref", "entry" or the plain type. */
    private static String kind(String fieldType) {
        return fieldType.split(" ")[0];
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0L || id.toString().trim().isEmpty();
    }

    private static String lang() {
        return RequestContext.get().getLang().name();
    }

    private static Object value(ResultSet rs, int index) throws SQLException {
        Object value = rs.getObject(index);
        return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
    }

    private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), value(rs, i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object cell(DynamicObjectType type, Map<String, Object> row, String column) {
        if (!row.containsKey(column)) {
            throw new IllegalStateException("column " + column + " missing for entity " + type.getName());
        }
        return row.get(column);
    }

    private static Object fromDb(Object value, String kind) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        switch (kind) {
            case "bool":
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "text":
            case "locale":
                return value.toString();
            default:
                return value;
        }
    }

    private static Object toDb(Object value, String kind) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value == null) {
            return null;
        }
        if ("bool".equals(kind)) {
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text) ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static final class Column {

        final String expression;

        final String kind;

        Column(String expression, String kind) {
            this.expression = expression;
            this.kind = kind;
        }
    }

    /**
     * One statement on an entity: the root table is t0, each path prefix joins its table once.
     */
    private static final class Select {

        final DynamicObjectType root;

        private final StringBuilder joins = new StringBuilder();

        private final Map<String, String> aliases = new HashMap<>();

        private final List<Object> joinParams = new ArrayList<>();

        private final List<Object> whereParams = new ArrayList<>();

        Select(DynamicObjectType root) {
            this.root = root;
        }

        String from() {
            return " from " + root.getAlias() + " t0" + joins;
        }

        Object[] params() {
            List<Object> params = new ArrayList<>(joinParams);
            params.addAll(whereParams);
            return params.toArray();
        }

        Column column(String path) {
            String[] names = path.trim().toLowerCase().split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                boolean last = i == names.length - 1;
                if ("id".equals(name) && last) {
                    return new Column(alias + "." + pkColumn(type), idKind(type));
                }
                String fieldType = type.getFieldType(name);
                if (fieldType == null) {
                    throw new IllegalArgumentException("no property " + path + " in entity " + root.getName());
                }
                String kind = kind(fieldType);
                if ("ref".equals(kind)) {
                    DynamicObjectType target = target(type, name);
                    if (last || i == names.length - 2 && "id".equals(names[i + 1])) {
                        return new Column(alias + ".f" + name + "id", idKind(target));
                    }
                    alias = join(prefix + "." + name, target.getAlias(), alias + ".f" + name + "id", false);
                    type = target;
                } else if ("entry".equals(kind) && !last) {
                    DynamicObjectType target = target(type, name);
                    alias = join(prefix + "." + name, target.getAlias(), alias + "." + pkColumn(type), false);
                    type = target;
                } else if ("locale".equals(kind) && last) {
                    String texts = join(prefix + "#l", type.getAlias() + "_l", alias + "." + pkColumn(type), true);
                    return new Column(texts + ".f" + name, "text");
                } else if (last && !"entry".equals(kind)) {
                    return new Column(alias + ".f" + name, kind);
                } else {
                    break;
                }
                prefix = prefix + "." + name;
            }
            throw new IllegalArgumentException("not a field: " + path + " in entity " + root.getName());
        }

        /**
         * The alias of the table joined for the path key: "left join table tN on tN.fid = parentColumn".
         */
        private String join(String key, String table, String parentColumn, boolean localized) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.append(" left join ").append(table).append(' ').append(alias).append(" on ").append(alias)
                        .append(".fid = ").append(parentColumn);
                if (localized) {
                    joins.append(" and ").append(alias).append(".flocaleid = ?");
                    joinParams.add(lang());
                }
            }
            return alias;
        }

        String where(QFilter[] filters) {
            StringJoiner conditions = new StringJoiner(" and ", " where ", "").setEmptyValue("");
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    conditions.add(condition(filter));
                }
            }
            return conditions.toString();
        }

        private String condition(QFilter filter) {
            String sql = compare(filter.property, filter.cp, filter.value);
            for (Object[] nest : filter.nests) {
                sql = "(" + sql + " " + nest[0] + " " + condition((QFilter) nest[1]) + ")";
            }
            return sql;
        }

        private String compare(String property, String cp, Object value) {
            Column column = column(property);
            String op = cp.trim().toLowerCase();
            if ("in".equals(op) || "not in".equals(op)) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringJoiner marks = new StringJoiner(", ", column.expression + " " + op + " (", ")");
                for (Object item : values) {
                    marks.add("?");
                    whereParams.add(toDb(item, column.kind));
                }
                return marks.toString();
            }
            op = "!=".equals(op) ? "<>" : op;
            if (!COMPARES.contains(op)) {
                throw new IllegalArgumentException("operator not supported: " + cp);
            }
            if (value == null && ("=".equals(op) || "<>".equals(op))) {
                return column.expression + ("=".equals(op) ? " is null" : " is not null");
            }
            whereParams.add(toDb(value, column.kind));
            return column.expression + " " + op + " ?";
        }
    }
}
