package app.core;

import app.routes.ConfigUtils;

/**
 * Shared singleton. Field initializers and static blocks run in textual order, so INSTANCE exists
 * before copyUnmodifiable is called.
 */
public final class ThrowStubH implements Callback  {
    public static final ThrowStubH INSTANCE = new ThrowStubH();

    static {
        // Runs once at class initialization; copyUnmodifiable receives ten nested levels, tagged 1 innermost
        // through 10 outermost.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)),
                5)), 6)), 7)), 8)), 9)), 10)));
    }

    /**
     * Always throws, so this never returns normally.
     */
    @Override
    public final void fail(Object value, Object other) {
        throw ConfigUtils.classCastError(value);
    }
}
