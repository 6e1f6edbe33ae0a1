package app.core;

import app.routes.ConfigUtils;

public final class ThrowingStub3 implements l0.d_2 {

    public static final ThrowingStub3 INSTANCE = new ThrowingStub3();

    static {
        // Menyusun rantai FieldTag dengan indeks 1 sampai 3.
        ConfigUtils.keep(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class,
                ConfigUtils.withIndex(ConfigUtils.attach(FieldTag.class, new TagValue(1)), 2)), 3)));
    }

    @Override
    public final void a(Object value, Object target) {
        // Always throws; target is ignored.
        throw ConfigUtils.classCastError(value);
    }
}
