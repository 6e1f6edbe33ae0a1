// Stand-in for Play services' AuthorizationClient (play-services-auth): grants the access token its caller sets (setAccessToken); with none set, asks for consent, which then answers with no token (cancelled).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AuthorizationClient {
    // The token the signed-in account grants; null (the default): nothing granted yet.
    private static volatile String accessToken;

    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    // A granted token answers at once; otherwise the result carries the consent screen to launch.
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String token = accessToken;
        if (token != null) {
            return Tasks.forResult(new AuthorizationResult(token, null));
        }
        Intent consent = new Intent("com.google.android.gms.auth.api.identity.AUTHORIZE").setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(new AuthorizationResult(null, pending));
    }

    // The consent screen's answer: the token granted by the time it returns (null: cancelled).
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        return new AuthorizationResult(accessToken, null);
    }
}
