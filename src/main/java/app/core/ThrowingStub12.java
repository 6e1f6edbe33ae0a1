package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless l0.d_2 whose a method never completes normally.
 */
public final class ThrowingStub12 implements Callback {

    public static final ThrowingStub12 INSTANCE = new ThrowingStub12();

    static {
        // Menyusun rantai FieldTag dengan indeks 1 sampai 4.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)));
    }

    /**
     * Always throws; target is ignored.
     */
    @Override
    public final void fail(Object value, Object target) {
        throw ConfigUtils.classCastError(value);
    }
}
