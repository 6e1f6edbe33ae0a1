/*
 * Performs one of two setup-time bulk operations on the app database as a deferred Function0 call.
 * Kind 0 empties the demo tables, products, sessions, users and the activity log, and resets store
 * settings and setup flags. Every other kind configures the store for demo mode and creates a demo
 * owner account when no owner exists.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import app.core.DbMapUtils;
import kotlin.jvm.functions.Function0;
import java.util.Iterator;

public final class DatabaseResetTask implements Function0 {
    public final int kind;
    public final SetupService setup;

    public DatabaseResetTask(SetupService setupService, int kind) {
        this.kind = kind;
        setup = setupService;
    }

    @Override
    public final Object invoke() {
        Object result = Unit.INSTANCE;
        switch(this.kind)
        {
        case 0:
            // The demo tables are cleared first, then the four core tables in list order. Only
            // rows are deleted; the tables themselves remain.
            Iterator tables = CollectionsKt.plus(DbSchema.demoTableNames, (Iterable) CollectionsKt.listOf(new String[] {
                    "products", "sessions", "users", "activity_log"
                })).iterator();
            do
            {
                if(!tables.hasNext())
                    break;
                String table = (String)tables.next();
                ((AppDatabase)setup.app).database.executeSql((new StringBuilder("DELETE FROM ")).append(table).toString());
            } while(true);
            Iterator storeKeys = CollectionsKt.listOf(new String[] {
                    "store_name", "store_address", "store_phone", "store_logo"
                }).iterator();
            do
            {
                if(!storeKeys.hasNext())
                    break;
                String key = (String)storeKeys.next();
                // Store details are blanked rather than removed, so these setting keys still exist
                // afterwards.
                setup.saveSetting(key, "");
            } while(true);
            setup.saveSetting("setup_done", "0");
            setup.saveSetting("demo_mode", "0");
            setup.saveSetting("demo_loaded", "0");
            // The result is the Integer returned by this last delete. It removes the
            // catalog_enabled setting and the stock_initial settings outright instead of resetting
            // them.
            result = Integer.valueOf(((AppDatabase)setup.app).database.executeSql("DELETE FROM settings WHERE key='catalog_enabled' OR key LIKE 'stock_initial_%'"));
            break;

        default:
            setup.saveSetting("store_name", "Toko Contoh");
            setup.saveSetting("store_address", "");
            setup.saveSetting("store_phone", "");
            setup.saveSetting("demo_mode", "1");
            // A demo owner is created only when no owner exists. Any user already named demo is
            // deleted first so the insert cannot clash on username, and the PIN is stored only as
            // a PinHasher hash.
            if(DbMapUtils.queryRow(((AppDatabase)setup.app).database, "SELECT id FROM users WHERE role='owner' LIMIT 1") == null)
            {
                DatabaseHelper databaseHelper = ((AppDatabase)setup.app).database;
                Object args[] = new Object[1];
                args[0] = "demo";
                databaseHelper.executeSql("DELETE FROM users WHERE username=?", args);
                databaseHelper.insert("INSERT INTO users(username, name, role, pass_hash, active, created_at) VALUES(?,?,'owner',?,1,?)", new Object[] {
                        "demo", "Pemilik Contoh", PinHasher.hashPin("demo123"), Long.valueOf(((AppDatabase)setup.app).currentTime())
                    });
            }
            break;
        }
        return result;
    }
}
