package app.routes;

import app.functions.RouteHandler;
import app.internal.Checks;

import java.util.List;

public final class LoginSession {
    public final String path;
    public final List methods;
    public final AccessLevel access;
    public final String name;
    public final boolean enabled;
    public final RouteHandler handler;

    /**
     * Only access is checked for null; path, methods, name and handler are stored as given and may
     * be null.
     */
    public LoginSession(String path, List methods, AccessLevel access, String name, boolean enabled, RouteHandler handler) {
        Checks.checkNotNullParameter(access, "access");
        this.path = path;
        this.methods = methods;
        this.access = access;
        this.name = name;
        this.enabled = enabled;
        this.handler = handler;
    }
}
