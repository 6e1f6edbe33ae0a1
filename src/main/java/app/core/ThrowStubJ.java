/*
 * Shared Callback instance whose fail unconditionally throws the error built from its first
 * argument. A static block gives copyUnmodifiable three nested levels keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowStubJ implements Callback  {
    public static final ThrowStubJ INSTANCE = new ThrowStubJ();

    static {
        // Runs once at class initialization; copyUnmodifiable receives a chain tagged 1 through 3.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)));
    }

    @Override
    public final void fail(Object value, Object other) {
        // No normal return; the second argument is not used.
        throw ConfigUtils.classCastError(value);
    }
}
