// Stand-in for datatransport SQLiteEventStore: compile-only, never reached by the app.
package D;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class i_2 {
    public static Object e;
    public Config d;

    public static Long b(SQLiteDatabase database, x.b_2 context) {
        throw new UnsupportedOperationException();
    }

    public static Object f(Cursor cursor, Object function) {
        throw new UnsupportedOperationException();
    }

    public Object c(Object function) {
        throw new UnsupportedOperationException();
    }

    public static final class Config {
        public int b;
    }
}
