/*
 * Wraps one SQLite database file and offers three entry points that take SQL with positional ?
 * arguments: insert returns the new row id, query returns each row as a column-to-value map, and
 * executeSql runs any other statement, returning the changed-row count for data-changing ones.
 * Arguments are bound by bindArgs, which insert and executeSql call on a compiled statement and
 * which query reaches through QueryCursorFactory while its cursor is built. Every statement and
 * cursor opened here is closed before the method returns or rethrows.
 */
package app.actions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Locale;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class DatabaseHelper
{
    public final int kind;
    /**
     * Held as Object and cast to SQLiteDatabase at each use.
     */
    public Object sqliteDatabase;

    public DatabaseHelper(final File file) {
        this.kind = 0;
        // Read-write, created when missing, WAL journal.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        Intrinsics.checkNotNullExpressionValue(db, "openDatabase(...)");
        this.sqliteDatabase = db;
    }

    /**
     * Binds args in order to 1-based positions matching the ? placeholders: null becomes NULL,
     * Boolean becomes 1 or 0, Double and Float become REAL, any other Number is bound as a long
     * (so 2.5 as a BigDecimal becomes 2), byte[] becomes a BLOB and anything else its toString.
     * Double and Float are tested before the general Number case, which would otherwise truncate
     * them.
     */
    public static void bindArgs(final SQLiteProgram program, final Object[] args) {
        int n = 0;
        for (final Object arg : args) {
            ++n;
            if (arg == null) {
                program.bindNull(n);
            }
            else if (arg instanceof Boolean) {
                program.bindLong(n, ((Boolean)arg) ? 1 : 0);
            }
            else if (arg instanceof Double) {
                program.bindDouble(n, ((Number)arg).doubleValue());
            }
            else if (arg instanceof Float) {
                program.bindDouble(n, ((Number)arg).floatValue());
            }
            else if (arg instanceof Number) {
                program.bindLong(n, ((Number)arg).longValue());
            }
            else if (arg instanceof byte[]) {
                program.bindBlob(n, (byte[])arg);
            }
            else {
                program.bindString(n, arg.toString());
            }
        }
    }
    public long insert(final String sql, final Object... args) {
        Intrinsics.checkNotNullParameter(sql, "sql");
        Intrinsics.checkNotNullParameter(args, "args");
        final SQLiteStatement statement = ((SQLiteDatabase)this.sqliteDatabase).compileStatement(sql);
        long rowId;
        try {
            Intrinsics.checkNotNull(statement);
            bindArgs(statement, args);
            // executeInsert returns the row id of the new row, or -1 when no row was inserted.
            rowId = statement.executeInsert();
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                // closeFinally closes the statement and rethrows the original failure, keeping any
                // close error as suppressed; the plain close below covers the success path.
                CloseableKt.closeFinally(statement, t);
            }
        }
        statement.close();
        return rowId;
    }

    public ArrayList<Map<String, Object>> query(final String sql, final Object... args) {
        Intrinsics.checkNotNullParameter(sql, "sql");
        Intrinsics.checkNotNullParameter(args, "args");
        final QueryCursorFactory factory = new QueryCursorFactory(this, args);
        // Selection args are null because the factory binds the typed arguments itself while
        // creating the cursor.
        final Cursor cursor = ((SQLiteDatabase)this.sqliteDatabase).rawQueryWithFactory(factory, sql, null, "");
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQueryWithFactory(...)");
        ArrayList<Map<String, Object>> list;
        try {
            // getCount runs the query to its end, so the list can be presized to the row count.
            list = new ArrayList<Map<String, Object>>(cursor.getCount());
            final String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                // LinkedHashMap keeps the SELECT's column order; when two columns share a name,
                // e.g. id from both sides of a join, the later one overwrites the earlier.
                final LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>(columnNames.length * 2);
                for (int length = columnNames.length, i = 0; i < length; ++i) {
                    final String column = columnNames[i];
                    final int type = cursor.getType(i);
                    Object value = null;
                    // FIELD_TYPE_STRING falls to default.
                    switch (type) {
                        case Cursor.FIELD_TYPE_NULL: {
                            value = null;
                            break;
                        }
                        case Cursor.FIELD_TYPE_INTEGER: {
                            // Integers come back as Long and reals as Double, so callers must cast
                            // to those types.
                            value = cursor.getLong(i);
                            break;
                        }
                        case Cursor.FIELD_TYPE_FLOAT: {
                            value = cursor.getDouble(i);
                            break;
                        }
                        case Cursor.FIELD_TYPE_BLOB: {
                            value = cursor.getBlob(i);
                            break;
                        }
                        default: {
                            value = cursor.getString(i);
                            break;
                        }
                    }
                    row.put(column, value);
                }
                list.add(row);
            }
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseableKt.closeFinally(cursor, t);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Picks the path from the first eight characters after leading whitespace, upper-cased:
     * UPDATE, DELETE, INSERT and REPLACE are compiled, bound with bindArgs and return the
     * changed-row count; everything else runs through execSQL and returns 0, so a statement
     * starting with WITH or a comment reports 0 even if it changes rows.
     */
    public int executeSql(final String sql, final Object... args) {
        Intrinsics.checkNotNullParameter(sql, "sql");
        Intrinsics.checkNotNullParameter(args, "args");
        final int length = sql.length();
        int i = 0;
        CharSequence statementText;
        // Skip leading whitespace to find the statement keyword.
        while (true) {
            if (i >= length) {
                statementText = "";
                break;
            }
            if (!CharsKt.isWhitespace(sql.charAt(i))) {
                statementText = sql.subSequence(i, sql.length());
                break;
            }
            ++i;
        }
        // Locale.ROOT keeps the match independent of the device language, where a Turkish locale
        // would upper-case insert to İNSERT.
        final String keyword = StringsKt.take(statementText.toString(), 8).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(keyword, "toUpperCase(...)");
        final SQLiteDatabase database = (SQLiteDatabase)this.sqliteDatabase;
        if (!StringsKt.startsWith(keyword, "UPDATE", false) && !StringsKt.startsWith(keyword, "DELETE", false) && !StringsKt.startsWith(keyword, "INSERT", false) && !StringsKt.startsWith(keyword, "REPLACE", false)) {
            try {
                if (args.length == 0) {
                    database.execSQL(sql);
                    return 0;
                }
                final ArrayList<Object> list = new ArrayList<Object>(args.length);
                // Booleans become 1L or 0L here because this path does not go through bindArgs.
                for (Object arg : args) {
                    if (arg instanceof Boolean) {
                        arg = ((Boolean)arg) ? 1L : 0L;
                    }
                    list.add(arg);
                }
                database.execSQL(sql, (Object[])list.toArray(new Object[0]));
                return 0;
            }
            catch (SQLiteException ex) {
                if (!StringsKt.startsWith(keyword, "PRAGMA", false)) {
                    throw ex;
                }
                final Cursor cursor = database.rawQuery(sql, (String[])null);
                try {
                    cursor.moveToFirst();
                }
                catch (Throwable t) {
                    try {
                        throw t;
                    }
                    finally {
                        CloseableKt.closeFinally(cursor, t);
                    }
                }
                cursor.close();
                return 0;
            }
        }
        final SQLiteStatement statement = database.compileStatement(sql);
        int changedRows;
        try {
            Intrinsics.checkNotNull(statement);
            bindArgs(statement, args);
            // executeUpdateDelete returns how many rows the statement changed.
            changedRows = statement.executeUpdateDelete();
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseableKt.closeFinally(statement, t);
            }
        }
        statement.close();
        return changedRows;
    }
}
