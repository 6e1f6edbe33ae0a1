package app.routes;

/**
 * Mutable holder pairing an expiry time with a counter.
 */
public final class Stamp {
    public long expiresAt;
    public int count;
}
