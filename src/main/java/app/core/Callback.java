package app.core;

/**
 * Two-argument callback that the encoder stubs implement.
 */
public interface Callback {
    void fail(Object value, Object other);
}
