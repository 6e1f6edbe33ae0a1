/*
 * Maps a ReceiptLine to its printable text. Lines aligned "center" get left spaces and all other
 * lines pass through unchanged.
 */
package app.routes;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import java.util.Objects;

/** Pusatkan teks pada lebar baris bila perataannya "center". */
public final class CenteredLineFormatter implements Function1 {
    public final ProductContext layout;
    public final int width;

    public CenteredLineFormatter(ProductContext layout, int width) { this.layout = layout; this.width = width; }

    @Override
    public final Object invoke(Object obj) {
        ReceiptLine line = (ReceiptLine) obj;
        String text = line.text;
        if (Objects.equals(line.align, "center")) {
            int length = text.length();
            // The left pad is half the spare width, rounded down: 11 chars in width 32 gives 10.
            // Text at or over the width gets no pad.
            int pad = (width - length) / 2;
            if (pad > 0) {
                text = StringsKt.repeat(" ", pad).concat(text);
            }
        }
        return text;
    }
}
