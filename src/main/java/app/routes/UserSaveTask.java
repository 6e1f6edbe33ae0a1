/*
 * Creates or updates login accounts during setup as a deferred Function0 call that returns the
 * account id. Kind 0 saves the store owner: it updates the first owner row if one exists, or
 * inserts a new owner. Any other kind inserts a new active admin. In both cases a duplicate
 * username is rejected first, and the password is stored only as a PinHasher hash.
 */
package app.routes;

import app.actions.DatabaseHelper;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import kotlin.jvm.functions.Function0;
import java.util.Map;

public final class UserSaveTask implements Function0 {

    public final int kind;

    public final SetupService setup;
    public final String username;

    public final String name;
    public final String password;

    public UserSaveTask(SetupService setup, String username, String name, String password, int kind) {
        this.kind = kind;
        this.setup = setup;
        this.username = username;
        this.name = name;
        this.password = password;
    }

    @Override
    public final Object invoke() {
        String name = this.name;
        String password = this.password;
        String username = this.username;
        SetupService setup = this.setup;

        switch (kind) {
            case 0:
                // The owner is the row with the lowest id and role owner. When there is none, -1
                // is passed as the excluded id, so any user with this username counts as a clash.
                Map owner = DbMapUtils.queryRow(((AppDatabase)setup.app).database, "SELECT id FROM users WHERE role='owner' ORDER BY id LIMIT 1");
                AppDatabase store = (AppDatabase)setup.app;
                if (DbMapUtils.queryRow(store.database, "SELECT id FROM users WHERE username=? AND id<>?", username,
                        owner != null ? DbMapUtils.getLong("id", owner) : -1L) != null)
                    ApiErrors.throwBadRequest("Username sudah dipakai");

                DatabaseHelper databaseHelper = store.database;
                long ownerId;
                // An existing owner is updated in place and reactivated, keeping its id, which is
                // then returned.
                if (owner != null) {
                    databaseHelper.executeSql("UPDATE users SET name=?, username=?, pass_hash=?, active=1 WHERE id=?", name, username,
                            PinHasher.hashPin(password), DbMapUtils.getLong("id", owner));
                    ownerId = DbMapUtils.getLong("id", owner);
                } else {
                    ownerId = databaseHelper.insert("INSERT INTO users(username, name, role, pass_hash, active, created_at) VALUES(?,?,'owner',?,1,?)",
                            username, name, PinHasher.hashPin(password), store.currentTime());
                }
                return Long.valueOf(ownerId);

            default:
                // For a new admin, the username must not exist on any user at all.
                if (DbMapUtils.queryRow(((AppDatabase)setup.app).database, "SELECT id FROM users WHERE username=?", username) != null)
                    ApiErrors.throwBadRequest("Username sudah dipakai");

                AppDatabase appDatabase = (AppDatabase)setup.app;
                DatabaseHelper database = appDatabase.database;
                String sql = "INSERT INTO users(username, name, role, pass_hash, active, created_at) VALUES(?,?,'admin',?,1,?)";
                Object[] args = {
                        username, name, PinHasher.hashPin(password), appDatabase.currentTime()
                };

                return Long.valueOf(database.insert(sql, args));
        }
    }
}
