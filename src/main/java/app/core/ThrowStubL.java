/*
 * Callback singleton whose fail always throws what ConfigUtils.classCastError returns for value.
 * On class load, copyUnmodifiable receives four nested wrapUnmodifiable/singletonMap levels keyed
 * by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowStubL implements Callback  {
    /**
     * Created before the static block, because static initializers run in textual order.
     */
    public static final ThrowStubL INSTANCE = new ThrowStubL();

    static {
        // Runs once at class initialization; copyUnmodifiable receives a chain tagged 1 through 4, innermost
        // first.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)));
    }

    @Override
    public final void fail(Object value, Object other) {
        // Always throws; other is ignored.
        throw ConfigUtils.classCastError(value);
    }
}
