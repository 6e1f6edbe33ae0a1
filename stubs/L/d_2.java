// Stand-in for a merged library class (ApiRouter type 13 defaults): compile-only, never reached by the app.
package L;

public final class d_2 {
    public static d_2 d;
}
