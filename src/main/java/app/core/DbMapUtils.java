/*
 * Reads scalar values out of database rows held as maps, returning zero or null instead of
 * failing. queryRow runs the SQL through DatabaseHelper and keeps only the first row. queryDouble
 * and queryLong take the first value that row map yields. getString, getLong and getDouble read a
 * named column from a row the caller already holds.
 */
package app.core;

import app.actions.DatabaseHelper;
import java.util.Collection;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class DbMapUtils {

    /**
     * Returns the first row of the query result, cast to a map. It may be null,
     * and the query helpers below treat null as "no row".
     */
    public static final Map<String, Object> queryRow(DatabaseHelper db, String sql, Object... args) {
        // An empty result list gives null here rather than an exception.
        return CollectionsKt.firstOrNull(db.query(sql, args));
    }

    public static final String getString(String key, Map<String, ? extends Object> map) {
        Object value = map.get(key);
        // Any value type is turned into its toString text, so a numeric column comes back as its
        // decimal text. An absent key or a null value gives null.
        return value != null ? value.toString() : null;
    }

    public static final double queryDouble(DatabaseHelper db, String sql, Object... args) {
        Collection values;
        Map<String, Object> row = queryRow(db, sql, args);
        // A missing row, an empty row and a non-numeric first value all end as 0.0, so they cannot
        // be told apart from a real zero.
        Object first = (row == null || (values = row.values()) == null) ? null : CollectionsKt.firstOrNull(values);
        if (!(first instanceof Number)) {
            first = null;
        }
        Number number = (Number) first;
        if (number != null) {
            return number.doubleValue();
        }
        return 0.0d;
    }

    public static final long getLong(String key, Map<String, ? extends Object> map) {
        Object value = map.get(key);
        if (!(value instanceof Number)) {
            value = null;
        }
        Number number = (Number) value;
        if (number != null) {
            return number.longValue();
        }
        // Non-number values such as the text "42" are parsed as text. Text that is not a whole
        // number, such as "4.5", gives 0.
        Object raw = map.get(key);
        Long parsed = raw != null ? StringsKt.toLongOrNull(raw.toString()) : null;
        return parsed != null ? parsed : 0L;
    }

    public static final double getDouble(String key, Map<String, ? extends Object> map) {
        Object value = map.get(key);
        if (!(value instanceof Number)) {
            value = null;
        }
        Number number = (Number) value;
        if (number != null) {
            return number.doubleValue();
        }
        Object raw = map.get(key);
        // No comma mapping is done here, so "4,5" fails to parse and gives 0.0.
        Double parsed = raw != null ? StringsKt.toDoubleOrNull(raw.toString()) : null;
        return parsed != null ? parsed : 0.0d;
    }

    public static final long queryLong(DatabaseHelper db, String sql, Object... args) {
        Map<String, Object> row = queryRow(db, sql, args);
        Collection<Object> values = row != null ? row.values() : null;
        Object first = values != null ? CollectionsKt.firstOrNull(values) : null;
        if (!(first instanceof Number)) {
            first = null;
        }
        Number number = (Number) first;
        if (number != null) {
            // longValue truncates, so a first value of 2.9 gives 2. Unlike getLong, a text first
            // value is not parsed and gives 0.
            return number.longValue();
        }
        return 0L;
    }
}
