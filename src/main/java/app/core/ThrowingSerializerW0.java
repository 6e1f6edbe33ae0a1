/*
 * Provides a shared singleton callback whose fail method never returns normally, and builds nested
 * ConfigUtils maps keyed by EmptyBaseA.class when the class initializes.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowingSerializerW0 implements Callback
{
    /**
     * Assigned before the static block, since static initializers run in textual order.
     */
    public static final ThrowingSerializerW0 INSTANCE = new ThrowingSerializerW0();

    /**
     * Throws the error ConfigUtils.classCastError builds from value and ignores context.
     */
    @Override
    public final void fail(Object value, Object context)
    {
        throw ConfigUtils.classCastError(value);
    }


    static
    {
        // Nested entries numbered 1 to 3, from the innermost outward.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)));
    }

}
