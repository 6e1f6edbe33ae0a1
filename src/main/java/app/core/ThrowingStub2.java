package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless l0.d_2 that rejects every call.
 */
public final class ThrowingStub2 implements l0.d_2 {

    public static final ThrowingStub2 INSTANCE = new ThrowingStub2();

    static {
        // Menyusun FieldTag dengan indeks 1.
        ConfigUtils.keep(ConfigUtils.attach(FieldTag.class, new TagValue(1)));
    }

    /**
     * Always throws; target is ignored.
     */
    @Override
    public final void a(Object value, Object target) {
        throw ConfigUtils.classCastError(value);
    }
}
