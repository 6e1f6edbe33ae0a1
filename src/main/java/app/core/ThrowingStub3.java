/*
 * A Callback singleton whose fail throws the error ConfigUtils.classCastError builds from the
 * value. A static block nests three maps keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowingStub3 implements Callback {

    /**
     * A stateless class, so one instance is shared.
     */
    public static final ThrowingStub3 INSTANCE = new ThrowingStub3();

    static {
        // Menyusun rantai IntHolder dengan indeks 1 sampai 3.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)));
    }

    @Override
    public final void fail(Object value, Object target) {
        // The target is never read.
        throw ConfigUtils.classCastError(value);
    }
}
