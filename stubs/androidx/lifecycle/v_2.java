// Stand-in for androidx.lifecycle ViewModel: compile-only, never reached by the app.
package androidx.lifecycle;

public class v_2 {
    public void a() {
        throw new UnsupportedOperationException();
    }
}
