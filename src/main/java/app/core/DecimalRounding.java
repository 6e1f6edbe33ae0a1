package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DecimalRounding {

    /** Rounds to two decimals, half up: 12.345 gives 12.35 and 10.0 stays 10.0. */
    public static final double round(double value) {
        return Math.round(value * 100.0d) / 100.0d;
    }

    /**
     * Reads at most limit bytes and stops there, so an oversized body is cut, not refused. The
     * stream is not closed.
     */
    public static final byte[] readBytesLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, Math.min(limit, 8192)));
        byte[] buffer = new byte[8192];
        int read;
        while (out.size() < limit && (read = input.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Compares dotted versions part by part as numbers: "1.10" is newer than "1.9", and a missing
     * part counts as 0, so "1.2" equals "1.2.0". Each part is read up to its first non-digit
     * ("3-beta" reads as 3). Positive when a is newer, negative when b is newer, 0 when equal.
     */
    public static final int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        int count = Math.max(left.length, right.length);
        for (int i = 0; i < count; i++) {
            long l = i < left.length ? versionPart(left[i]) : 0L;
            long r = i < right.length ? versionPart(right[i]) : 0L;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        long value = 0L;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && value < 100000000L; i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}
