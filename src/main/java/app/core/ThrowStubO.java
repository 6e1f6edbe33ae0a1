package app.core;

import app.routes.ConfigUtils;

/**
 * Shared singleton; the static block runs after INSTANCE is assigned.
 */
public final class ThrowStubO implements Callback  {
    public static final ThrowStubO INSTANCE = new ThrowStubO();

    static {
        // Runs once at class initialization; copyUnmodifiable receives a chain tagged 1 then 2.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)));
    }

    /**
     * Always throws; never returns normally.
     */
    @Override
    public final void fail(Object value, Object other) {
        throw ConfigUtils.classCastError(value);
    }
}
