/*
 * A Callback singleton whose fail throws the error ConfigUtils.classCastError builds from the
 * value. Class loading nests three maps keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless Callback that rejects every call.
 */
public final class ThrowingStub4 implements Callback {

    /**
     * No fields exist, so one shared instance is enough.
     */
    public static final ThrowingStub4 INSTANCE = new ThrowingStub4();

    static {
        // Menyusun rantai IntHolder dengan indeks 1 sampai 3.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)));
    }

    @Override
    public final void fail(Object value, Object target) {
        // Only value is passed to the error; target is ignored.
        throw ConfigUtils.classCastError(value);
    }
}
