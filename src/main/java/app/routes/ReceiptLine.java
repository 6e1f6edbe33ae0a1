/*
 * Value type for one receipt line: its text, a style and an alignment.
 */
package app.routes;

import kotlin.jvm.internal.Intrinsics;

public final class ReceiptLine {
    public final String text;
    public final String style;
    public final String align;

    public ReceiptLine(String text, int defaults) {
        // When bit 2 of defaults is set the style is normal, otherwise it is bold; alignment is
        // always left.
        this(text, (defaults & 2) != 0 ? "normal" : "bold", "left");
    }

    public ReceiptLine(String text, String style, String align) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(style, "style");
        this.text = text;
        this.style = style;
        this.align = align;
    }
}
