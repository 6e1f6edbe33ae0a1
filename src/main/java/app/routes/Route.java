package app.routes;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Route {
    public final String method;
    public final List segments;
    public final AccessLevel access;
    public final String permission;
    public final boolean requiresLicense;
    public final Function1 handler;

    /**
     * Only access is checked for null; method, segments, permission and handler are stored as
     * given and may be null.
     */
    public Route(String method, List segments, AccessLevel access, String permission, boolean requiresLicense, Function1 handler) {
        Intrinsics.checkNotNullParameter(access, "access");
        this.method = method;
        this.segments = segments;
        this.access = access;
        this.permission = permission;
        this.requiresLicense = requiresLicense;
        this.handler = handler;
    }
}
