package app.core;

/**
 * Holds one int, the tag that ConfigUtils.wrapUnmodifiable gives a map.
 */
public final class IntHolder {
    public final int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
