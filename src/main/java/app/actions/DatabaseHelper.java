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
    public Object target;

    public DatabaseHelper(final File file) {
        this.kind = 0;
        // The flags are SQLiteDatabase.CREATE_IF_NECESSARY | ENABLE_WRITE_AHEAD_LOGGING:
        // read-write, created when missing, WAL journal.
        final SQLiteDatabase open = SQLiteDatabase.openDatabase(file.getPath(), null, 805306368);
        Intrinsics.checkNotNullExpressionValue(open, "openDatabase(...)");
        this.target = open;
    }

    /**
     * SQLite parameters are 1-based, so n is raised before each bind, and an empty array binds
     * nothing. Double and Float must be tested before Number, or their fraction would be cut by
     * longValue(). Unknown types are bound by toString().
     */
    public static void bindArgs(final SQLiteProgram sqLiteProgram, final Object[] array) {
        int n = 0;
        for (final Object o : array) {
            ++n;
            if (o == null) {
                sqLiteProgram.bindNull(n);
            }
            else if (o instanceof Boolean) {
                sqLiteProgram.bindLong(n, ((Boolean)o) ? 1 : 0);
            }
            else if (o instanceof Double) {
                sqLiteProgram.bindDouble(n, ((Number)o).doubleValue());
            }
            else if (o instanceof Float) {
                sqLiteProgram.bindDouble(n, ((Number)o).floatValue());
            }
            else if (o instanceof Number) {
                sqLiteProgram.bindLong(n, ((Number)o).longValue());
            }
            else if (o instanceof byte[]) {
                sqLiteProgram.bindBlob(n, (byte[])o);
            }
            else {
                sqLiteProgram.bindString(n, o.toString());
            }
        }
    }
    /**
     * Returns the value of executeInsert. The statement is closed on both success and failure.
     */
    public long insert(final String s, final Object... array) {
        Intrinsics.checkNotNullParameter(s, "sql");
        Intrinsics.checkNotNullParameter(array, "args");
        final SQLiteStatement compileStatement = ((SQLiteDatabase)this.target).compileStatement(s);
        long executeInsert;
        try {
            Intrinsics.checkNotNull(compileStatement);
            bindArgs(compileStatement, array);
            executeInsert = compileStatement.executeInsert();
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseableKt.closeFinally(compileStatement, t);
            }
        }
        compileStatement.close();
        return executeInsert;
    }

    public ArrayList<Map<String, Object>> query(final String s, final Object... array) {
        Intrinsics.checkNotNullParameter(s, "sql");
        Intrinsics.checkNotNullParameter(array, "args");
        final QueryCursorFactory queryCursorFactory = new QueryCursorFactory(this, array);
        // Arguments reach the query only through the factory, so selectionArgs stays null.
        final Cursor rawQueryWithFactory = ((SQLiteDatabase)this.target).rawQueryWithFactory((SQLiteDatabase.CursorFactory)queryCursorFactory, s, (String[])null, "");
        Intrinsics.checkNotNullExpressionValue(rawQueryWithFactory, "rawQueryWithFactory(...)");
        ArrayList<Map<String, Object>> list;
        try {
            list = new ArrayList<Map<String, Object>>(rawQueryWithFactory.getCount());
            final String[] columnNames = rawQueryWithFactory.getColumnNames();
            while (rawQueryWithFactory.moveToNext()) {
                // LinkedHashMap keeps the cursor's column order in each row map. An empty result
                // gives an empty list.
                final LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>(columnNames.length * 2);
                for (int length = columnNames.length, i = 0; i < length; ++i) {
                    final String s2 = columnNames[i];
                    final int type = rawQueryWithFactory.getType(i);
                    Object o2 = null;
                    // The codes are Cursor.FIELD_TYPE_*: 0 null, 1 integer, 2 float, 4 blob.
                    // String type 3 falls to default.
                    switch (type) {
                        case 0: {
                            o2 = null;
                            break;
                        }
                        case 1: {
                            o2 = rawQueryWithFactory.getLong(i);
                            break;
                        }
                        case 2: {
                            o2 = rawQueryWithFactory.getDouble(i);
                            break;
                        }
                        case 4: {
                            o2 = rawQueryWithFactory.getBlob(i);
                            break;
                        }
                        default: {
                            o2 = rawQueryWithFactory.getString(i);
                            break;
                        }
                    }
                    row.put(s2, o2);
                }
                list.add(row);
            }
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseableKt.closeFinally(rawQueryWithFactory, t);
            }
        }
        rawQueryWithFactory.close();
        return list;
    }

    /**
     * Data-changing statements return their changed-row count. Every other statement returns 0.
     */
    public int executeSql(final String s, final Object... array) {
        Intrinsics.checkNotNullParameter(s, "sql");
        Intrinsics.checkNotNullParameter(array, "args");
        final int length = s.length();
        int i = 0;
        CharSequence s3;
        // Skip leading whitespace to find the statement keyword.
        while (true) {
            if (i >= length) {
                s3 = "";
                break;
            }
            if (!CharsKt.isWhitespace(s.charAt(i))) {
                s3 = s.subSequence(i, s.length());
                break;
            }
            ++i;
        }
        // Only the first 8 characters after leading whitespace are classified. For example, "
        // update t set ..." becomes "UPDATE T". Locale.ROOT keeps upper-casing the same on every
        // device locale.
        final String upperCase = StringsKt.take(s3.toString(), 8).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        final SQLiteDatabase database = (SQLiteDatabase)this.target;
        // Empty or all-whitespace SQL, and any statement not starting with these four words, goes
        // through execSQL.
        if (!StringsKt.startsWith(upperCase, "UPDATE", false) && !StringsKt.startsWith(upperCase, "DELETE", false) && !StringsKt.startsWith(upperCase, "INSERT", false) && !StringsKt.startsWith(upperCase, "REPLACE", false)) {
            try {
                if (array.length == 0) {
                    database.execSQL(s);
                    return 0;
                }
                final ArrayList<Object> list = new ArrayList<Object>(array.length);
                for (Object o : array) {
                    // Booleans become 1L/0L, matching how bindArgs binds them.
                    if (o instanceof Boolean) {
                        o = ((Boolean)o) ? 1L : 0L;
                    }
                    list.add(o);
                }
                database.execSQL(s, (Object[])list.toArray(new Object[0]));
                return 0;
            }
            catch (SQLiteException ex) {
                if (!StringsKt.startsWith(upperCase, "PRAGMA", false)) {
                    throw ex;
                }
                // The result rows are discarded.
                final Cursor rawQuery = database.rawQuery(s, (String[])null);
                try {
                    rawQuery.moveToFirst();
                }
                catch (Throwable t) {
                    try {
                        throw t;
                    }
                    finally {
                        CloseableKt.closeFinally(rawQuery, t);
                    }
                }
                rawQuery.close();
                return 0;
            }
        }
        // Arguments are bound by position exactly as in insert, and the statement is closed on
        // every path.
        final SQLiteStatement compileStatement = database.compileStatement(s);
        int executeUpdateDelete;
        try {
            Intrinsics.checkNotNull(compileStatement);
            bindArgs(compileStatement, array);
            executeUpdateDelete = compileStatement.executeUpdateDelete();
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseableKt.closeFinally(compileStatement, t);
            }
        }
        compileStatement.close();
        return executeUpdateDelete;
    }
}
