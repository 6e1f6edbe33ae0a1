package app.scheduler;

import app.timing.IteratorBase;
import app.transport.AppDirectories;

import java.util.HashMap;

public final class SchedulerConfig {
    public final IteratorBase clock;
    public final HashMap values;

    public SchedulerConfig(IteratorBase clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    public final long computeDelay(AppDirectories appDirectories, long minTimestamp, int attemptNumber) {
        long remaining = minTimestamp - this.clock.getTime();
        // appDirectories must have an entry in values, or reading delta throws.
        ConfigValue configValue = (ConfigValue) this.values.get(appDirectories);
        long delta = configValue.delta;
        // A delta of 1 or less uses 2 as the log base, so the logarithm stays defined.
        long base = delta > 1 ? delta : 2L;
        // On attempt 1 this is 0, log gives -Infinity and the factor clamps to 1, so delay is
        // delta.
        double logArgument = base * (attemptNumber - 1);
        // Exponential backoff on delta, at least the remaining time, capped at maxAllowedDelay.
        long delay = Math.min(Math.max((long) (Math.pow(3.0d, attemptNumber - 1) * delta * Math.max(1.0d, Math.log(10000.0d) / Math.log(logArgument))), remaining), configValue.maxAllowedDelay);
        return delay;
    }

    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SchedulerConfig)) return false;
        SchedulerConfig other = (SchedulerConfig) obj;
        return clock.equals(other.clock) && this.values.equals(other.values);
    }

    public final int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
