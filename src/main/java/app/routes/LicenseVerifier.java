/*
 * Checks device-bound signed licenses and derives short device codes and public-key fingerprints.
 * A license has all whitespace removed and is split into a Base64url JSON payload and a signature.
 * parseSignedLicense verifies the signature over the raw payload bytes with an X.509-encoded
 * public key and requires a device value from the payload to match the given device under
 * formatCode. checkLicense runs that check and, when it fails, parses the payload itself to report
 * which kind of failure occurred.
 */
package app.routes;

import app.actions.ValueSupplier;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public abstract class LicenseVerifier {
    public static final Lazy<Object> jsonCodec = LazyKt.lazy(new ValueSupplier(1));

    /**
     * The result is BAD_FORMAT when the text does not give exactly two parts or the first part is
     * not Base64url JSON holding an object. It is OK when parseSignedLicense accepts the license,
     * WRONG_DEVICE when the device codes differ, and BAD_SIGNATURE otherwise. With a matching
     * device, any other rejection, such as an undecodable public key, is also reported as
     * BAD_SIGNATURE.
     */
    public static KeyCheckResult checkLicense(String license, String deviceId, String publicKeyB64) {
        StringBuilder sb = new StringBuilder();
        String license2 = StringsKt.trim((CharSequence) license).toString();
        for (int i = 0; i < license2.length(); i++) {
            char c = license2.charAt(i);
            if (!CharsKt.isWhitespace(c)) {
                sb.append(c);
            }
        }
        String compact = sb.toString();
        List parts = StringsKt.split(compact, new char[]{}, false, 0);
        if (parts.size() != 2) {
            return KeyCheckResult.BAD_FORMAT;
        }
        String licensedDevice;
        try {
            byte[] payloadBytes = Base64.getUrlDecoder().decode((String) parts.get(0));
            JsonElement payloadElement = Json.Default.parseToJsonElement(new String(payloadBytes, Charsets.UTF_8));
            JsonObject payload = payloadElement instanceof JsonObject ? (JsonObject) payloadElement : null;
            if (payload == null) {
                // The exception only reaches the catch below, so a payload that is valid JSON but
                // not an object, such as an array, counts as BAD_FORMAT.
                throw new IllegalArgumentException("Element " + Reflection.getOrCreateKotlinClass(payloadElement.getClass()) + " is not a JsonObject");
            }
            JsonPrimitive devicePrimitive = null;
            Object deviceField = payload.get("");
            if (deviceField instanceof JsonPrimitive) {
                devicePrimitive = (JsonPrimitive) deviceField;
            }
            licensedDevice = devicePrimitive != null ? devicePrimitive.getContent() : null;
            if (licensedDevice == null) {
                licensedDevice = "";
            }
        } catch (Exception e) {
            return KeyCheckResult.BAD_FORMAT;
        }
        // The untouched text is passed on because parseSignedLicense does its own trimming and
        // whitespace removal.
        if (parseSignedLicense(license, deviceId, publicKeyB64) != null) {
            return KeyCheckResult.OK;
        }
        // payload is readable but not accepted: tell a license for another device apart from a bad signature
        if (!formatCode(licensedDevice).equals(formatCode(deviceId))) {
            return KeyCheckResult.WRONG_DEVICE;
        }
        return KeyCheckResult.BAD_SIGNATURE;
    }

    /**
     * Hashes a fixed prefix plus the raw id with SHA-256. The first 60 bits become 12 symbols from
     * a 32-symbol alphabet that has no I, O, 0 or 1, grouped in fours as XXXX-XXXX-XXXX.
     */
    public static String deviceId(String rawDeviceId) {
        try {
            char[] chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest("kasirsr12-device|".concat(rawDeviceId).getBytes(Charsets.UTF_8));
            StringBuilder base32 = new StringBuilder();
            int bits = 0;
            int value = 0;
            int index = 0;
            // This is a bit buffer: a digest byte is loaded whenever fewer than 5 bits are
            // pending, then the top 5 pending bits are taken. Trace: load to 8 bits, take 5,
            // leaving 3; load to 11, take 5, leaving 6; take 5 without loading, leaving 1. Twelve
            // symbols use 60 bits, so only the first 8 digest bytes are read.
            while (base32.length() < 12) {
                if (bits < 5) {
                    // Bits shifted past the top of the int are lost, but at most 12 bits are ever
                    // pending, so the bits still needed stay intact.
                    value = (value << 8) | (digest[index] & 0xFF);
                    bits += 8;
                    index++;
                }
                base32.append(chars[(value >> (bits - 5)) & 31]);
                bits -= 5;
            }
            return CollectionsKt.joinToString(StringsKt.chunked(base32, 4), "-", "", "", -1, "...", null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Normalizes a code for comparison. It uppercases with Locale.ROOT, keeps only letters and
     * digits, and regroups them in fours, so "ab12 cd34-ef" becomes "AB12-CD34-EF". Case, spacing
     * and dash placement therefore never affect a match.
     */
    public static String formatCode(String raw) {
        StringBuilder sb = new StringBuilder();
        String strUpperCase = raw.toUpperCase(Locale.ROOT);
        for (int i = 0; i < strUpperCase.length(); i++) {
            char c = strUpperCase.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return CollectionsKt.joinToString(StringsKt.chunked(sb.toString(), 4), "-", "", "", -1, "...", null);
    }

    /**
     * Returns the payload's three values as a VerifiedKey only when the signature verifies and the
     * device matches. Any exception along the way, such as malformed Base64 or an unusable key,
     * yields null.
     */
    public static VerifiedKey parseSignedLicense(String license, String deviceId, String publicKeyB64) {
        try {
            StringBuilder sb = new StringBuilder();
            String license2 = StringsKt.trim((CharSequence) license).toString();
            for (int i = 0; i < license2.length(); i++) {
                char c = license2.charAt(i);
                if (!CharsKt.isWhitespace(c)) {
                    sb.append(c);
                }
            }
            String compact = sb.toString();
            List parts = StringsKt.split(compact, new char[]{}, false, 0);
            if (parts.size() != 2) {
                return null;
            }
            Base64.Decoder urlDecoder = Base64.getUrlDecoder();
            byte[] payloadBytes = urlDecoder.decode((String) parts.get(0));
            Signature verifier = Signature.getInstance("");
            KeyFactory keyFactory = KeyFactory.getInstance("");
            byte[] decode = Base64.getDecoder().decode(publicKeyB64);
            verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(decode)));
            // The signature covers the decoded payload bytes and is checked before any JSON
            // parsing, so the payload is only read after it has been verified.
            verifier.update(payloadBytes);
            byte[] signatureBytes = urlDecoder.decode((String) parts.get(1));
            if (!verifier.verify(signatureBytes)) {
                return null;
            }
            JsonElement payloadElement = Json.Default.parseToJsonElement(new String(payloadBytes, Charsets.UTF_8));
            JsonObject payload = payloadElement instanceof JsonObject ? (JsonObject) payloadElement : null;
            if (payload == null) {
                throw new IllegalArgumentException("Element " + Reflection.getOrCreateKotlinClass(payloadElement.getClass()) + " is not a JsonObject");
            }
            JsonPrimitive devicePrimitive = null;
            Object deviceField = payload.get("");
            if (deviceField instanceof JsonPrimitive) {
                devicePrimitive = (JsonPrimitive) deviceField;
            }
            String strValue = devicePrimitive != null ? devicePrimitive.getContent() : null;
            if (strValue == null) {
                strValue = "";
            }
            if (!formatCode(strValue).equals(formatCode(deviceId))) {
                return null;
            }
            // A missing or non-primitive field becomes an empty string instead of causing a
            // failure.
            Object field2 = payload.get("");
            String strValue2 = null;
            if (field2 instanceof JsonPrimitive) {
                strValue2 = ((JsonPrimitive) field2).getContent();
            }
            if (strValue2 == null) {
                strValue2 = "";
            }
            Object field3 = payload.get("");
            String strValue3 = "";
            if (field3 instanceof JsonPrimitive) {
                String content = ((JsonPrimitive) field3).getContent();
                if (content != null) {
                    strValue3 = content;
                }
            }
            return new VerifiedKey(strValue, strValue2, strValue3);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts null or Base64 text broken by whitespace. It returns the first 16 characters of
     * PinHasher.toHex applied to the SHA-256 of the decoded key bytes. The result is null when the
     * text decodes to no bytes or fails to decode.
     */
    public static String fingerprint(String publicKeyB64) {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            String strTrim = StringsKt.trim((CharSequence) publicKeyB64 != null ? publicKeyB64 : "").toString();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strTrim.length(); i++) {
                char c = strTrim.charAt(i);
                if (!CharsKt.isWhitespace(c)) {
                    sb.append(c);
                }
            }
            String stripped = sb.toString();
            byte[] pubKeyBytes = decoder.decode(stripped);
            if (pubKeyBytes.length != 0) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(pubKeyBytes);
                return StringsKt.take(PinHasher.toHex(digest), 16);
            }
        } catch (Exception e) {
            // an unreadable key has no fingerprint
        }
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
