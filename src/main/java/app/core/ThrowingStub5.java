package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless l0.d_2 that rejects every call.
 */
public final class ThrowingStub5 implements l0.d_2 {

    public static final ThrowingStub5 INSTANCE = new ThrowingStub5();

    static {
        // Menyusun rantai FieldTag dengan indeks 1 sampai 2.
        ConfigUtils.keep(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class, new TagValue(1)), 2)));
    }

    @Override
    public final void a(Object value, Object target) {
        // Always throws; target is ignored.
        throw ConfigUtils.classCastError(value);
    }
}
