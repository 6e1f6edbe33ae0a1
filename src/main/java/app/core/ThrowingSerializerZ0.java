/*
 * Provides a shared singleton callback whose fail method never returns normally. On class
 * initialization it nests ConfigUtils.singletonMap results keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowingSerializerZ0 implements Callback
{
    /**
     * Assigned before the static block runs, because static initializers execute in textual order.
     */
    public static final ThrowingSerializerZ0 INSTANCE = new ThrowingSerializerZ0();

    /**
     * Throws whatever ConfigUtils.classCastError builds from value; context is ignored.
     */
    @Override
    public final void fail(Object value, Object context)
    {
        throw ConfigUtils.classCastError(value);
    }


    /**
     * Runs once when the class is initialized, and the result is not stored.
     */
    static
    {
        // Nested entries numbered 1 to 5, from the innermost outward.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)), 5)));
    }

}
