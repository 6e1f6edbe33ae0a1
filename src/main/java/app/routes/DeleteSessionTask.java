/*
 * Deferred action run through invoke that deletes the sessions row matching the stored token,
 * using the owner's primary database cast to AppDatabase and returning what executeSql returns.
 */
package app.routes;

import kotlin.jvm.functions.Function0;

public final class DeleteSessionTask implements Function0 {
    public final int kind;
    public final ApiRouter owner;
    public final String token;

    public DeleteSessionTask(ApiRouter owner, String token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        AppDatabase app;
        // Every kind removes the session row for the token.
        switch (kind) {
            case 0:
                // The cast requires owner.primary to hold an AppDatabase, or invoke throws
                // ClassCastException.
                app = (AppDatabase) owner.primary;
                return app.database.executeSql("DELETE FROM sessions WHERE token=?", token);
            default:
                app = (AppDatabase) owner.primary;
                return app.database.executeSql("DELETE FROM sessions WHERE token=?", token);
        }
    }
}
