package app.actions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import app.core.CloseUtils;
import app.functions.Task;
import app.internal.Checks;
import app.outcome.Outcome;
import app.routes.LicenseVerifier;
import app.shared.FallbackKindValue;
import app.shared.KindFiveValue;
import app.shared.KindFourValue;
import app.shared.KindThreeValue;
import app.shared.KindTwoValue;
import app.text.StringUtils;
import app.text.TextCharsets;

/**
 * Task whose get() returns a fixed value picked by kind; any kind outside 0 to 5 gets
 * FallbackKindValue.
 */
public final class ValueSupplier implements Task {
    public final int kind;

    public ValueSupplier(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        try {
            switch (this.kind) {
                case 0: {
                    return Outcome.VALUE;
                }
                case 1: {
                    // Kind 1 prefers the key text from this classpath resource and uses the
                    // embedded constant only when the resource is absent or blank.
                    final InputStream inputStream = LicenseVerifier.class.getResourceAsStream("/license_public_key.txt");
                    if (inputStream != null) {
                        String s;
                        try {
                            final Reader inputStreamReader = new InputStreamReader(inputStream, TextCharsets.DEFAULT);
                            final StringWriter stringWriter = new StringWriter();
                            final char[] array = new char[8192];
                            for (int read = inputStreamReader.read(array); read >= 0; read = inputStreamReader.read(array)) {
                                stringWriter.write(array, 0, read);
                            }
                            final String string = stringWriter.toString();
                            Checks.checkExpressionNotNull(string, "toString(...)");
                            s = StringUtils.trim(string).toString();
                        }
                        catch (Throwable t) {
                            // On any failure the stream is closed with the failure attached, and
                            // the original throwable then propagates.
                            try {
                                throw t;
                            }
                            finally {
                                CloseUtils.closeFinally(inputStream, t);
                            }
                        }
                        // Only the success path reaches this close, because the catch has already
                        // closed the stream.
                        inputStream.close();
                        String s2 = s;
                        if (s2 != null) {
                            // Text that trims to empty counts as missing, so a blank resource file
                            // still falls back to the constant.
                            if (s2.length() <= 0) {
                                s2 = null;
                            }
                            if (s2 != null) {
                                return s2;
                            }
                        }
                    }
                    // Returned when the resource is missing or trims to empty.
                    return "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0uObpE8DhDiDe/QT8JcEIymF7L9mqVjTYOLkA1M2HMPXK1/p9yOzhksJakdpY06iVRew1QXJafRBvchSPCGIUQ==";
                }
                case 2: {
                    return KindTwoValue.VALUE;
                }
                case 3: {
                    return KindThreeValue.VALUE;
                }
                case 4: {
                    return KindFourValue.VALUE;
                }
                case 5: {
                    return KindFiveValue.VALUE;
                }
                default: {
                    return FallbackKindValue.VALUE;
                }
            }
        }
        catch (Throwable thrown) {
            // Checked exceptions from reading the resource propagate unchanged rather than
            // wrapped, so get() need not declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
