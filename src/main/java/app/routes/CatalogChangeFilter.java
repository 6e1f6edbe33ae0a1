/*
 * A predicate that decides whether a catalog change passes. When allowAll is false, a change
 * passes only if its kind and catalog code appear in the allowed set.
 */
package app.routes;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

public final class CatalogChangeFilter implements Function1<Object, Boolean> {
    public final boolean allowAll;
    public final Set allowed;

    public CatalogChangeFilter(boolean allowAll, Set allowed) {
        this.allowAll = allowAll;
        this.allowed = allowed;
    }

    @Override
    public final Boolean invoke(Object obj) {
        CatalogChange ch = (CatalogChange) obj;
        Intrinsics.checkNotNullParameter(ch, "ch");
        // The key joins kind and code with a colon: kind "add" with code "X1" gives "add:X1". The
        // set must hold strings in exactly that form.
        if (!allowAll) {
            String key = ch.kind + ":" + ch.catalog.code;
            if (!allowed.contains(key)) return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
