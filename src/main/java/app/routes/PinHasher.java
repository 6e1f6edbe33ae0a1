/*
 * Hashes PINs with PBKDF2-HMAC-SHA256 and checks them later. hashPin draws a salt from the shared
 * SecureRandom, derives a 256-bit key, and stores the iteration count, salt and key as one
 * dollar-separated string in hex. verifyPin splits that string, derives the key again with the
 * stored salt and count, and compares the two byte arrays with MessageDigest.isEqual.
 */
package app.routes;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class PinHasher {
    public static final SecureRandom random = new SecureRandom();

    /** Hashes a PIN as "pbkdf2$iterations$saltHex$hashHex" using a random 16-byte salt. */
    public static String hashPin(String pin) {
        Intrinsics.checkNotNullParameter(pin, "pin");
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // The count is written into the string, so verifyPin reads it back and changing 20000
        // affects only new hashes; the key part is 64 hex characters.
        return "pbkdf2$20000$" + toHex(salt) + "$" + toHex(pbkdf2(pin, salt, 20000));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 255 turns a signed byte such as -1 into 255, which is printed as ff
            // rather than as a negative number.
            sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1)));
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    public static byte[] pbkdf2(String pin, byte[] salt, int iterations) {
        try {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            char[] charArray = pin.toCharArray();
            Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
            // A key length of 256 bits gives a 32-byte array. PBEKeySpec rejects an empty salt or
            // an iteration count of zero, and that exception is rethrown unchanged.
            byte[] encoded = secretKeyFactory.generateSecret(new PBEKeySpec(charArray, salt, iterations, 256)).getEncoded();
            Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)");
            return encoded;
        } catch (Throwable thrown) {
            // The generic return type lets the call be written after throw, so the compiler treats
            // the catch block as ending there.
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] fromHex(String hex) {
        Intrinsics.checkNotNullParameter(hex, "s");
        // A trailing odd character is dropped; a pair that is not hex makes parseInt throw.
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            String substring = hex.substring(i * 2, (i * 2) + 2);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            CharsKt.checkRadix(16);
            // Values up to 255 wrap into the signed byte range; for example, ff becomes -1.
            bytes[i] = (byte) Integer.parseInt(substring, 16);
        }
        return bytes;
    }

    public static boolean verifyPin(String pin, String stored) {
        List parts = StringsKt.split(stored, new char[]{'$'}, false, 0);
        if (parts.size() != 4 || !Intrinsics.areEqual(parts.get(0), "pbkdf2")) {
            return false;
        }
        Integer iterations = StringsKt.toIntOrNull((String) parts.get(1));
        if (iterations == null) {
            return false;
        }
        // isEqual returns false when the lengths differ. An unparsable count returns false above,
        // but a count of 0 or an empty salt field reaches pbkdf2 and throws instead.
        return MessageDigest.isEqual(fromHex((String) parts.get(3)), pbkdf2(pin, fromHex((String) parts.get(2)), iterations.intValue()));
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
