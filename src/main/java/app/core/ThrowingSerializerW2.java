/*
 * Provides a shared singleton callback whose fail method never returns normally. On class
 * initialization it nests ConfigUtils.singletonMap results keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowingSerializerW2 implements Callback
{
    /**
     * Assigned before the static block runs, because static initializers execute in textual order.
     */
    public static final ThrowingSerializerW2 INSTANCE = new ThrowingSerializerW2();

    /**
     * Throws whatever ConfigUtils.classCastError builds from value; context is ignored.
     */
    @Override
    public final void fail(Object value, Object context)
    {
        throw ConfigUtils.classCastError(value);
    }


    /**
     * Runs once when the class is initialized, and the value copyUnmodifiable returns is not
     * stored.
     */
    static
    {
        // Nested entries numbered 1 to 6, from the innermost outward.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)), 5)), 6)));
    }

}
