// Stand-in for a merged library class named app.core.c5 (used only by ApiRouter type 17): compile-only, never reached by the app.
package app.core;

public final class c5 {
    public c5() {
    }
}
