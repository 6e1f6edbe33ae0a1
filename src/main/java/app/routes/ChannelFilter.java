package app.routes;

import app.http.RouteHandler;
import app.util.Checks;

import java.util.Set;

public final class ChannelFilter implements RouteHandler {
    public final boolean allowAll;
    public final Set allowed;

    public ChannelFilter(boolean allowAll, Set allowed) {
        this.allowAll = allowAll;
        this.allowed = allowed;
    }

    @Override
    public final Object invoke(Object obj) {
        CatalogItem ch = (CatalogItem) obj;
        Checks.checkNotNullParameter(ch, "ch");
        // Key is type and source id joined by a colon; allowAll skips the set lookup entirely.
        if (!allowAll) {
            String key = ch.type + ":" + ch.source.id;
            if (!allowed.contains(key)) return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
