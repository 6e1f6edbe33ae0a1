// Stand-in for androidx.fragment FragmentManager: compile-only, never reached by the app.
package androidx.fragment.app;

import app.routes.ApiRouter;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class B_2 {
    public Fragment v;
    public Host t;
    public ApiRouter l;

    public static class Fragment {
        public B_2 n() {
            throw new UnsupportedOperationException();
        }
    }

    public static class Host {
        public SignInHubActivity b;
    }
}
