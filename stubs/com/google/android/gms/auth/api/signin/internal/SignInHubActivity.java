// Stand-in for Play services SignInHubActivity: compile-only, never reached by the app.
package com.google.android.gms.auth.api.signin.internal;

public class SignInHubActivity {
}
