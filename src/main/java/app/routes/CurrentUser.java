/*
 * An immutable value for the signed-in user: id, display name, username, role and permission
 * codes. The "owner" role overrides the permission set for both checks and serialization. toMap
 * builds the response shape. equals and hashCode compare all five fields, so two users with the
 * same id but different perms are not equal.
 */
package app.routes;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The role string is compared exactly, so only the lowercase "owner" grants full rights.
 */
public final class CurrentUser {
    // Built-in owner account used for system-initiated actions.
    public static final CurrentUser SYSTEM = new CurrentUser(0L, "Sistem", "system", "owner", SetsKt.emptySet());

    public final long userId;
    public final String name;
    public final String username;
    public final String role;
    public final Set<String> perms;

    public CurrentUser(long userId, String name, String username, String role, Set<String> perms) {
        this.userId = userId;
        this.name = name;
        this.username = username;
        this.role = role;
        this.perms = perms;
    }

    /**
     * Owners pass every check regardless of perms; code must be non-null.
     */
    public final boolean hasPermission(String code) {
        Intrinsics.checkNotNullParameter(code, "p");
        return isOwner() || perms.contains(code);
    }

    public final boolean isOwner() {
        return Intrinsics.areEqual(role, "owner");
    }

    public final Map toMap() {
        // Owners get every permission code; others only the codes they hold, in table order.
        ArrayList allPerms;
        // For owners the shared DbSchema.permissionCodes list itself is returned rather than a
        // copy, so callers must not modify the map's "perms" value.
        if (isOwner()) {
            allPerms = DbSchema.permissionCodes;
        } else {
            allPerms = new ArrayList<>();
            // Iterating the schema list rather than perms keeps table order and drops any held
            // code that is not in the schema.
            for (Object code : DbSchema.permissionCodes) {
                if (perms.contains(code)) {
                    allPerms.add(code);
                }
            }
        }
        return MapsKt.mapOf(new Pair<>("id", Long.valueOf(userId)), new Pair<>("name", name), new Pair<>("username", username), new Pair<>("role", role), new Pair<>("perms", allPerms));
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CurrentUser)) return false;
        CurrentUser that = (CurrentUser) other;
        if (this.userId != that.userId) return false;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.username, that.username)) return false;
        if (!Intrinsics.areEqual(this.role, that.role)) return false;
        return Intrinsics.areEqual(this.perms, that.perms);
    }

    /**
     * name, username, role and perms are dereferenced directly, so all must be non-null for
     * hashing to succeed.
     */
    public int hashCode() {
        long value = this.userId;
        int result = Long.hashCode(value);
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.username.hashCode();
        result = 31 * result + this.role.hashCode();
        result = 31 * result + this.perms.hashCode();
        return result;
    }

    public String toString() {
        return "User(id=" + this.userId + ", name=" + this.name + ", username=" + this.username + ", role=" + this.role + ", perms=" + this.perms + ")";
    }
}
