package app.core;

import app.routes.ConfigUtils;
import callback.Callback;

/**
 * Shared singleton. INSTANCE is assigned before the static block runs.
 */
public final class ThrowStubN implements Callback  {
    public static final ThrowStubN INSTANCE = new ThrowStubN();

    static {
        // Runs once at class initialization; keep receives seven nested levels, tagged 1 innermost
        // through 7 outermost.
        ConfigUtils.keep(ConfigUtils.withProperty(FieldTag.class,
                ConfigUtils.nextTag(ConfigUtils.withProperty(FieldTag.class,
                ConfigUtils.nextTag(ConfigUtils.withProperty(FieldTag.class,
                ConfigUtils.nextTag(ConfigUtils.withProperty(FieldTag.class,
                ConfigUtils.nextTag(ConfigUtils.withProperty(FieldTag.class,
                ConfigUtils.nextTag(ConfigUtils.withProperty(FieldTag.class,
                ConfigUtils.nextTag(ConfigUtils.withProperty(FieldTag.class, new FieldTagValue(1)), 2)), 3)), 4)),
                5)), 6)), 7)));
    }

    /**
     * Always throws, so this never returns normally.
     */
    @Override
    public final void fail(Object value, Object other) {
        throw ConfigUtils.classCastError(value);
    }
}
