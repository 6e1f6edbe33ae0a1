// Stand-in for androidx.lifecycle ViewModelProvider keys: compile-only, never reached by the app.
package androidx.lifecycle;

public final class w_2 {
    public static Object b;
}
