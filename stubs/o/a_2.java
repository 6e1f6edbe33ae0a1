// Stand-in for androidx.lifecycle CreationExtras.Empty: compile-only, never reached by the app.
package o;

public final class a_2 {
    public static b_2 b;
}
