/*
 * Provides a shared singleton callback whose fail method never returns normally. On class
 * initialization it nests ConfigUtils.singletonMap results keyed by EmptyBaseA.class.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowingSerializerW1 implements Callback
{
    /**
     * Assigned before the static block, since static initializers run in textual order.
     */
    public static final ThrowingSerializerW1 INSTANCE = new ThrowingSerializerW1();

    /**
     * Throws the error ConfigUtils.classCastError builds from value and ignores context.
     */
    @Override
    public final void fail(Object value, Object context)
    {
        throw ConfigUtils.classCastError(value);
    }


    /**
     * Runs once, when the class is initialized.
     */
    static
    {
        // Nested entries numbered 1 to 4, from the innermost outward.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)), 2)), 3)), 4)));
    }

}
