package app.core;

import app.routes.ConfigUtils;
import encoders.Callback;

/**
 * Stateless callback whose fail always throws; one shared INSTANCE suffices.
 */
public final class ThrowingSerializerX2 implements Callback
{
    public static final ThrowingSerializerX2 INSTANCE = new ThrowingSerializerX2();

    @Override
    public final void fail(Object value, Object context)
    {
        // Never returns normally; the thrown error is built from value, never from context.
        throw ConfigUtils.classCastError(value);
    }


    /**
     * Runs once when the class loads, after INSTANCE is assigned in textual order.
     */
    static
    {
        // Nested entries numbered 1 to 5, from the innermost outward.
        ConfigUtils.copyUnmodifiable(ConfigUtils.pairOf(Failures.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.pairOf(Failures.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.pairOf(Failures.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.pairOf(Failures.class,
                ConfigUtils.wrapUnmodifiable(ConfigUtils.pairOf(Failures.class, new Marker(1)), 2)), 3)), 4)), 5)));
    }

}
