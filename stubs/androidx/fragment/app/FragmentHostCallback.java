// Stand-in for androidx.fragment FragmentHostCallback (its context typed as the sign-in activity that
// hosts the fragments): compile-only, never reached by the app.
package androidx.fragment.app;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class FragmentHostCallback {
    public SignInHubActivity mContext;
}
