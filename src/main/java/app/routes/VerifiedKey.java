/*
 * Immutable value holding a device code, name and issue value, with equality, hashing and a text
 * form over all three fields.
 */
package app.routes;

import kotlin.jvm.internal.Intrinsics;

public final class VerifiedKey {

    public final String deviceCode;
    public final String name;
    public final String issued;

    public VerifiedKey(String deviceCode, String name, String issued) {
        this.deviceCode = deviceCode;
        this.name = name;
        this.issued = issued;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VerifiedKey)) {
            return false;
        }
        VerifiedKey info =
                (VerifiedKey) other;
        // Fields are compared with Intrinsics.areEqual, which treats two nulls as equal.
        if (!Intrinsics.areEqual(deviceCode, info.deviceCode)) return false;
        return Intrinsics.areEqual(name, info.name)
                && Intrinsics.areEqual(issued, info.issued);
    }

    @Override
    public final int hashCode() {
        // The result is ((deviceCode hash × 31) + name hash) × 31 + issued hash. Each hashCode is
        // called directly, so all three fields are expected to be non-null here.
        int i = deviceCode.hashCode() * 31;
        return (i + name.hashCode()) * 31 + issued.hashCode();
    }

    @Override
    public final String toString() {
        // The text form is labelled "Info" and lists all three fields.
        return "Info(deviceCode=" + deviceCode + ", name=" + name + ", issued=" + issued + ")";
    }
}
