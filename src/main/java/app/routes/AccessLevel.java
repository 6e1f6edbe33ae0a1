package app.routes;

/**
 * Tingkat akses.
 */
public enum AccessLevel {
    /**
     * Declared from widest to narrowest access; reordering changes each constant's ordinal.
     */
    PUBLIC,
    LOGIN,
    OWNER;
}
