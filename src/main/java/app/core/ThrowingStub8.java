package app.core;

import app.routes.ConfigUtils;

/**
 * Stateless l0.d_2 whose a method never completes normally, whatever the arguments.
 */
public final class ThrowingStub8 implements l0.d_2 {

    public static final ThrowingStub8 INSTANCE = new ThrowingStub8();

    static {
        // Menyusun rantai FieldTag dengan indeks 1 sampai 6.
        ConfigUtils.keep(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class, new TagValue(1)), 2)), 3)), 4)), 5)), 6)));
    }

    /**
     * Always throws the classCastError for value; target is ignored.
     */
    @Override
    public final void a(Object value, Object target) {
        throw ConfigUtils.classCastError(value);
    }
}
