// Stand-in for androidx.fragment FragmentManager: compile-only, never reached by the app.
package androidx.fragment.app;

import app.routes.ApiRouter;

public class FragmentManager {
    public Fragment mParent;
    public FragmentHostCallback mHost;
    public ApiRouter mLifecycleCallbacksDispatcher;
}
