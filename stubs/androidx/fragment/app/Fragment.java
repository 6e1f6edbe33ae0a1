// Stand-in for androidx.fragment Fragment: compile-only, never reached by the app.
package androidx.fragment.app;

public class Fragment {
    public final FragmentManager getParentFragmentManager() {
        throw new UnsupportedOperationException();
    }
}
