package app.routes;

import app.actions.ValueSupplier;
import app.core.CharFilter;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public abstract class LicenseVerifier {
    public static final D0.h_2 jsonCodec = new D0.h_2(new ValueSupplier(1));

    public static LicenseStatus checkLicense(String license, String deviceId, String publicKeyB64) {
        StringBuilder sb = new StringBuilder();
        String license2 = X0.i_2.D(license).toString();
        for (int i = 0; i < license2.length(); i++) {
            char c = license2.charAt(i);
            if (!CharFilter.isIgnorable(c)) {
                sb.append(c);
            }
        }
        String compact = sb.toString();
        List parts = X0.i_2.y(compact, new char[]{});
        if (parts.size() != 2) {
            return LicenseStatus.BAD_FORMAT;
        }
        String licensedDevice;
        try {
            byte[] payloadBytes = Base64.getUrlDecoder().decode((String) parts.get(0));
            h1.i_2 payloadElement = h1.b_2.d.a(new String(payloadBytes, X0.a_2.a));
            h1.s payload = payloadElement instanceof h1.s ? (h1.s) payloadElement : null;
            if (payload == null) {
                throw new IllegalArgumentException("Element " + Q0.i_2.a(payloadElement.getClass()) + " is not a JsonObject");
            }
            h1.w_2 devicePrimitive = null;
            Object deviceField = payload.get("");
            if (deviceField instanceof h1.w_2) {
                devicePrimitive = (h1.w_2) deviceField;
            }
            licensedDevice = devicePrimitive != null ? devicePrimitive.a() : null;
            if (licensedDevice == null) {
                licensedDevice = "";
            }
        } catch (Exception e) {
            return LicenseStatus.BAD_FORMAT;
        }
        if (parseSignedLicense(license, deviceId, publicKeyB64) != null) {
            return LicenseStatus.OK;
        }
        // payload is readable but not accepted: tell a license for another device apart from a bad signature
        if (!formatCode(licensedDevice).equals(formatCode(deviceId))) {
            return LicenseStatus.WRONG_DEVICE;
        }
        return LicenseStatus.BAD_SIGNATURE;
    }

    public static String deviceId(String rawDeviceId) {
        try {
            char[] chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest("kasirsr12-device|".concat(rawDeviceId).getBytes(X0.a_2.a));
            StringBuilder base32 = new StringBuilder();
            int bits = 0;
            int value = 0;
            int index = 0;
            while (base32.length() < 12) {
                if (bits < 5) {
                    value = (value << 8) | (digest[index] & 0xFF);
                    bits += 8;
                    index++;
                }
                base32.append(chars[(value >> (bits - 5)) & 31]);
                bits -= 5;
            }
            return E0.h_2.m(X0.i_2.j(base32), "-", null, null, null, 62);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String formatCode(String raw) {
        StringBuilder sb = new StringBuilder();
        String strUpperCase = raw.toUpperCase(Locale.ROOT);
        for (int i = 0; i < strUpperCase.length(); i++) {
            char c = strUpperCase.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return E0.h_2.m(X0.i_2.j(sb.toString()), "-", null, null, null, 62);
    }

    public static DeviceLicense parseSignedLicense(String license, String deviceId, String publicKeyB64) {
        try {
            StringBuilder sb = new StringBuilder();
            String license2 = X0.i_2.D(license).toString();
            for (int i = 0; i < license2.length(); i++) {
                char c = license2.charAt(i);
                if (!CharFilter.isIgnorable(c)) {
                    sb.append(c);
                }
            }
            String compact = sb.toString();
            List parts = X0.i_2.y(compact, new char[]{});
            if (parts.size() != 2) {
                return null;
            }
            Base64.Decoder urlDecoder = Base64.getUrlDecoder();
            byte[] payloadBytes = urlDecoder.decode((String) parts.get(0));
            Signature verifier = Signature.getInstance("");
            KeyFactory keyFactory = KeyFactory.getInstance("");
            byte[] decode = Base64.getDecoder().decode(publicKeyB64);
            verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(decode)));
            verifier.update(payloadBytes);
            byte[] signatureBytes = urlDecoder.decode((String) parts.get(1));
            if (!verifier.verify(signatureBytes)) {
                return null;
            }
            h1.i_2 payloadElement = h1.b_2.d.a(new String(payloadBytes, X0.a_2.a));
            h1.s payload = payloadElement instanceof h1.s ? (h1.s) payloadElement : null;
            if (payload == null) {
                throw new IllegalArgumentException("Element " + Q0.i_2.a(payloadElement.getClass()) + " is not a JsonObject");
            }
            h1.w_2 devicePrimitive = null;
            Object deviceField = payload.get("");
            if (deviceField instanceof h1.w_2) {
                devicePrimitive = (h1.w_2) deviceField;
            }
            String strValue = devicePrimitive != null ? devicePrimitive.a() : null;
            if (strValue == null) {
                strValue = "";
            }
            if (!formatCode(strValue).equals(formatCode(deviceId))) {
                return null;
            }
            Object field2 = payload.get("");
            String strValue2 = null;
            if (field2 instanceof h1.w_2) {
                strValue2 = ((h1.w_2) field2).a();
            }
            if (strValue2 == null) {
                strValue2 = "";
            }
            Object field3 = payload.get("");
            String strValue3 = "";
            if (field3 instanceof h1.w_2) {
                String content = ((h1.w_2) field3).a();
                if (content != null) {
                    strValue3 = content;
                }
            }
            return new DeviceLicense(strValue, strValue2, strValue3);
        } catch (Exception e) {
            return null;
        }
    }

    public static String fingerprint(String publicKeyB64) {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            String strTrim = X0.i_2.D(publicKeyB64 != null ? publicKeyB64 : "").toString();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strTrim.length(); i++) {
                char c = strTrim.charAt(i);
                if (!CharFilter.isIgnorable(c)) {
                    sb.append(c);
                }
            }
            String stripped = sb.toString();
            byte[] pubKeyBytes = decoder.decode(stripped);
            if (pubKeyBytes.length != 0) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(pubKeyBytes);
                return X0.i_2.C(PinHasher.toHex(digest), 16);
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
