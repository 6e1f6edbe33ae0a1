// Stand-in for androidx.lifecycle LiveData: compile-only, never reached by the app.
package androidx.lifecycle;

public class p_2 {
    public static Object k;
}
