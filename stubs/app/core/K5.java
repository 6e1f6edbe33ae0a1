// Stand-in for a merged library helper named app.core.K5 (used only by ApiRouter type 17): compile-only, never reached by the app.
package app.core;

public final class K5 {
    public static void c() {
        throw new UnsupportedOperationException();
    }
}
