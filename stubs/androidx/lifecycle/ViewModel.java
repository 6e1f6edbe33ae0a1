// Stand-in for androidx.lifecycle ViewModel: compile-only, never reached by the app.
package androidx.lifecycle;

public class ViewModel {
    public void clear() {
        throw new UnsupportedOperationException();
    }
}
