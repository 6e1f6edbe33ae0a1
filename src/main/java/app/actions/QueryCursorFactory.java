/*
 * Supplies the cursor for DatabaseHelper.query: SQLite hands newCursor the compiled query, the
 * stored arguments are bound to it through DatabaseHelper.bindArgs, and a plain SQLiteCursor is
 * returned over it.
 */
package app.actions;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import kotlin.jvm.internal.Intrinsics;

public final class QueryCursorFactory implements SQLiteDatabase.CursorFactory {
    public final DatabaseHelper database;
    public final Object[] bindArgs;

    public QueryCursorFactory(final DatabaseHelper database, final Object[] bindArgs) {
        this.database = database;
        this.bindArgs = bindArgs;
    }

    @Override
    public final Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver masterQuery, final String editTable, final SQLiteQuery query) {
        Intrinsics.checkNotNull(query);
        this.database.getClass();
        // Binding here keeps numbers, blobs and nulls typed instead of turning them into strings
        // as selection args would.
        DatabaseHelper.bindArgs(query, this.bindArgs);
        return new SQLiteCursor(masterQuery, editTable, query);
    }
}
