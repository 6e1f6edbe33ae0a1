package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless Callback that rejects every call.
 */
public final class ThrowingStub2 implements Callback {

    public static final ThrowingStub2 INSTANCE = new ThrowingStub2();

    static {
        // Menyusun IntHolder dengan indeks 1.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)));
    }

    /**
     * Always throws; target is ignored.
     */
    @Override
    public final void fail(Object value, Object target) {
        throw ConfigUtils.classCastError(value);
    }
}
