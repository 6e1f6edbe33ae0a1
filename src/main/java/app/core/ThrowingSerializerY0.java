/*
 * Provides a shared singleton callback whose fail method never returns normally.
 */
package app.core;

import app.routes.ConfigUtils;

public final class ThrowingSerializerY0 implements Callback
{
    public static final ThrowingSerializerY0 INSTANCE = new ThrowingSerializerY0();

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
        // A single entry numbered 1.
        ConfigUtils.copyUnmodifiable(ConfigUtils.singletonMap(EmptyBaseA.class, new IntHolder(1)));
    }

}
