/*
 * A Callback singleton whose fail throws the error ConfigUtils.classCastError builds from the
 * value. Loading the class also builds five nested maps keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless; its fail method never completes normally.
 */
public final class ThrowingStub0 implements Callback {

    /**
     * Static initializers run in textual order, so INSTANCE is assigned before the map-building
     * block runs.
     */
    public static final ThrowingStub0 INSTANCE = new ThrowingStub0();

    static {
        // Menyusun rantai IntHolder dengan indeks 1 sampai 5.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void fail(Object value, Object target) {
        // Only value is passed to the error; target is never read.
        throw ConfigUtils.classCastError(value);
    }
}
