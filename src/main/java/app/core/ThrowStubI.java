/*
 * Singleton Callback whose fail always throws ConfigUtils.classCastError(value). Loading the class
 * also makes one copyUnmodifiable call.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowStubI implements Callback  {
    public static final ThrowStubI INSTANCE = new ThrowStubI();

    static {
        // Runs once; copyUnmodifiable receives a single level tagged 1.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)));
    }

    @Override
    public final void fail(Object value, Object other) {
        throw ConfigUtils.classCastError(value);
    }
}
