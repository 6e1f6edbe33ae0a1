/*
 * A Callback singleton whose fail throws the error ConfigUtils.classCastError builds from the
 * value. Loading the class nests six maps keyed by EmptyBaseA.class, each outer level wrapping the
 * inner one with the next integer.
 */
package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless Callback whose fail method never completes normally, whatever the arguments.
 */
public final class ThrowingStub8 implements Callback {

    /**
     * Static initializers run in textual order, so this is assigned before the map-building block
     * runs.
     */
    public static final ThrowingStub8 INSTANCE = new ThrowingStub8();

    static {
        // Menyusun rantai IntHolder dengan indeks 1 sampai 6.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void fail(Object value, Object target) {
        // Only value reaches the error; target is not read.
        throw ConfigUtils.classCastError(value);
    }
}
