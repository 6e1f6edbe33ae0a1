package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless l0.d_2 that rejects every call.
 */
public final class ThrowingStub1 implements l0.d_2 {

    public static final ThrowingStub1 INSTANCE = new ThrowingStub1();

    static {
        // Menyusun rantai FieldTag dengan indeks 1 sampai 3.
        ConfigUtils.keep(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class, new TagValue(1)), 2)), 3)));
    }

    /**
     * Always throws; target is ignored.
     */
    @Override
    public final void a(Object value, Object target) {
        throw ConfigUtils.classCastError(value);
    }
}
