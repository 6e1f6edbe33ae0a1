/*
 * Supplies the licence verification public key as text when invoked. It reads the classpath
 * resource /license_public_key.txt as UTF-8, trims it and returns it when it is not empty; when
 * the resource is missing or blank it returns the built-in key string instead. Every kind value
 * takes this same path, because default falls through to case 1.
 */
package app.actions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import app.routes.LicenseVerifier;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Function0 whose invoke() returns the licence public key (kind 1).
 */
public final class ValueSupplier implements Function0<Object> {
    public final int kind;

    public ValueSupplier(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                default:
                case 1: {
                    // The leading slash looks the name up from the classpath root through
                    // LicenseVerifier's class loader; a null stream means the resource is absent.
                    final InputStream inputStream = LicenseVerifier.class.getResourceAsStream("/license_public_key.txt");
                    if (inputStream != null) {
                        String s;
                        try {
                            final Reader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                            final StringWriter stringWriter = new StringWriter();
                            final char[] array = new char[8192];
                            // Reads 8192-character chunks until read returns -1, appending each to
                            // the writer.
                            for (int read = inputStreamReader.read(array); read >= 0; read = inputStreamReader.read(array)) {
                                stringWriter.write(array, 0, read);
                            }
                            final String string = stringWriter.toString();
                            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                            // Trimming drops surrounding whitespace such as a trailing newline in
                            // the key file.
                            s = StringsKt.trim((CharSequence) string).toString();
                        }
                        catch (Throwable t) {
                            try {
                                throw t;
                            }
                            finally {
                                CloseableKt.closeFinally(inputStream, t);
                            }
                        }
                        inputStream.close();
                        String s2 = s;
                        if (s2 != null) {
                            // A key that is empty after trimming is treated like a missing one, so
                            // the fallback below is used.
                            if (s2.length() <= 0) {
                                s2 = null;
                            }
                            if (s2 != null) {
                                return s2;
                            }
                        }
                    }
                    // Fallback key, used when the resource is missing or blank.
                    return "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0uObpE8DhDiDe/QT8JcEIymF7L9mqVjTYOLkA1M2HMPXK1/p9yOzhksJakdpY06iVRew1QXJafRBvchSPCGIUQ==";
                }
            }
        }
        catch (Throwable thrown) {
            // Checked exceptions from reading the resource propagate unchanged rather than
            // wrapped, so invoke() need not declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw so the compiler sees the path
        // end.
        throw (T) thrown;
    }
}
