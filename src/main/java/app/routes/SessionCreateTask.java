/*
 * Inserts a new login session row for a user when invoked, running as a deferred no-argument
 * Kotlin function against the router's primary object, which must be an AppDatabase.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.jvm.functions.Function0;

public final class SessionCreateTask implements Function0 {
    public final long createdAt;
    public final ApiRouter router;
    public final String token;
    public final long userId;

    public SessionCreateTask(ApiRouter router, String token, long userId, long createdAt) {
        this.router = router;
        this.token = token;
        this.userId = userId;
        this.createdAt = createdAt;
    }

    @Override
    public final Object invoke() {
        DatabaseHelper database = ((AppDatabase) router.primary).database;
        // last_seen starts equal to created_at, so a fresh session counts as just seen; the
        // insert's result is returned to the caller.
        return database.insert(
                "INSERT INTO sessions(token, user_id, created_at, last_seen) VALUES(?,?,?,?)",
                token, Long.valueOf(userId), Long.valueOf(createdAt), Long.valueOf(createdAt));
    }
}
