/*
 * A Callback singleton whose fail throws the error ConfigUtils.classCastError builds from the
 * value. Loading the class nests four maps keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless Callback whose fail method never completes normally.
 */
public final class ThrowingStub13 implements Callback {

    /**
     * With no fields, a single shared instance serves every caller.
     */
    public static final ThrowingStub13 INSTANCE = new ThrowingStub13();

    static {
        // Menyusun rantai IntHolder dengan indeks 1 sampai 4.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)));
    }

    @Override
    public final void fail(Object value, Object target) {
        // The target argument is not used.
        throw ConfigUtils.classCastError(value);
    }
}
