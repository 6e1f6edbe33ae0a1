package app.scheduler;

import java.util.Set;

/**
 * An immutable value of two long durations and a set of flags. Equality and hashing use all three
 * fields, so it can serve as a map key or be compared when config reloads.
 */
public final class ConfigValue {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public ConfigValue(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }

    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ConfigValue)) return false;
        ConfigValue other = (ConfigValue) obj;
        // flags is dereferenced directly, so it must be non-null on the receiving instance.
        return this.delta == other.delta 
            && this.maxAllowedDelay == other.maxAllowedDelay 
            && this.flags.equals(other.flags);
    }

    public final int hashCode() {
        long d = this.delta;
        // Each long is folded to an int by XOR-ing its upper and lower 32 bits. The fields are
        // then mixed with the multiplier 1000003, so swapping delta and maxAllowedDelay changes
        // the hash.
        int h1 = (int) (d ^ (d >>> 32));
        long m = this.maxAllowedDelay;
        int h2 = (int) (m ^ (m >>> 32));
        return this.flags.hashCode() ^ ((((h1 ^ 1000003) * 1000003) ^ h2) * 1000003);
    }

    public final String toString() {
        return "ConfigValue{delta=" + this.delta + ", maxAllowedDelay=" + this.maxAllowedDelay + ", flags=" + this.flags + "}";
    }
}
