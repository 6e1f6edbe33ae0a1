/*
 * Singleton Callback whose fail always throws the error ConfigUtils.classCastError builds from its
 * first argument. When the class initializes, INSTANCE is created first. Then a single
 * copyUnmodifiable call receives seven nested wrapUnmodifiable/singletonMap levels, each keyed by
 * EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowStubN implements Callback  {
    /**
     * Exists before the static block runs, because static field initializers and static blocks run
     * in source order.
     */
    public static final ThrowStubN INSTANCE = new ThrowStubN();

    static {
        // Runs once at class initialization; copyUnmodifiable receives seven nested levels, tagged 1 innermost
        // through 7 outermost.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)),
                5)), 6)), 7)));
    }

    @Override
    public final void fail(Object value, Object other) {
        // Never returns normally, so callers cannot continue past fail; the second argument has no
        // effect.
        throw ConfigUtils.classCastError(value);
    }
}
