package app.routes;

import app.core.DecimalRounding;
import java.util.Objects;

/** Pusatkan teks pada lebar baris bila perataannya "center". */
public final class CenteredLineFormatter implements P0.l_2 {
    public final ProductService layout;
    public final int width;

    public CenteredLineFormatter(ProductService layout, int width) { this.layout = layout; this.width = width; }

    @Override
    public final Object d(Object obj) {
        ReceiptLine line = (ReceiptLine) obj;
        String text = line.text;
        if (Objects.equals(line.align, "center")) {
            int length = text.length();
            // Integer division puts any odd extra space on the right: width 32 and length 11 give
            // pad 10.
            int pad = (width - length) / 2;
            // Text as wide as the line or wider is returned unpadded and untruncated.
            if (pad > 0) {
                text = DecimalRounding.padding(pad).concat(text);
            }
        }
        return text;
    }
}
