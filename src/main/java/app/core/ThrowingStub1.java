/*
 * A Callback whose fail throws the error ConfigUtils.classCastError builds from the value. Class
 * loading also builds three nested maps keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless Callback that rejects every call.
 */
public final class ThrowingStub1 implements Callback {

    /**
     * One shared instance is enough because the class has no fields.
     */
    public static final ThrowingStub1 INSTANCE = new ThrowingStub1();

    static {
        // Menyusun rantai IntHolder dengan indeks 1 sampai 3.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)));
    }

    @Override
    public final void fail(Object value, Object target) {
        // The target argument is ignored.
        throw ConfigUtils.classCastError(value);
    }
}
