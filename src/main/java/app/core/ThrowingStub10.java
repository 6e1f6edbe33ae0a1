/*
 * A Callback singleton whose fail throws the error ConfigUtils.classCastError builds from the
 * value. Its static block nests five singleton maps keyed by EmptyBaseA.class, each wrapped with
 * the next integer.
 */
package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless Callback whose fail method never completes normally.
 */
public final class ThrowingStub10 implements Callback {

    /**
     * Assigned before the static block because initializers run in textual order.
     */
    public static final ThrowingStub10 INSTANCE = new ThrowingStub10();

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
        // Only value reaches the error; target is not read.
        throw ConfigUtils.classCastError(value);
    }
}
