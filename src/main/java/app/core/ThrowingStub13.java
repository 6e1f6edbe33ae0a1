package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless l0.d_2 whose a method never completes normally.
 */
public final class ThrowingStub13 implements l0.d_2 {

    public static final ThrowingStub13 INSTANCE = new ThrowingStub13();

    static {
        // Menyusun rantai FieldTag dengan indeks 1 sampai 4.
        ConfigUtils.keep(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class, new TagValue(1)), 2)), 3)), 4)));
    }

    /**
     * Always throws; target is ignored.
     */
    @Override
    public final void a(Object value, Object target) {
        throw ConfigUtils.classCastError(value);
    }
}
