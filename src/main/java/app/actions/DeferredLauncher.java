package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import id.sr12.kasir.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The four-argument constructor stores b in extra and c in payload. For example, FileChooserClient
 * passes the result handler second and the intent third.
 */
public final class DeferredLauncher implements Runnable {
    public final int kind;
    public final Object activity;
    public final Object payload;
    public final Object extra;

    public DeferredLauncher(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        activity = a;
        extra = b;
        payload = c;
    }

    /**
     * Kind 4 runs task and always sends either its JSONObject or an error JSON to the callback
     * named by extra.
     */
    public DeferredLauncher(Function0 task, JsBridge bridge, String extra) {
        this.kind = 4;
        this.activity = task;
        this.payload = bridge;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final Object l = this.payload;
        final Object s = this.extra;
        switch (kind) {
            case 0: {
                Set<String> set = MainActivity.allowedRoutes;
                MainActivity activity = (MainActivity) this.activity;
                String permission = (String) s;
                // 0 is PERMISSION_GRANTED; an already granted permission calls the handler at
                // once, without prompting.
                int res = activity.checkSelfPermission(permission);
                Function1 routeHandler = (Function1) l;
                if (res == 0) {
                    routeHandler.invoke(Boolean.TRUE);
                } else {
                    // activity.textZoom is read and incremented here as a request-code counter, so
                    // each pending request gets its own key.
                    int newVal = activity.textZoom;
                    activity.textZoom = newVal + 1;
                    Integer key = newVal;
                    // The handler is stored under the request code before the request is made, so
                    // the result can be routed back to it.
                    activity.permissionCallbacks.put(key, routeHandler);
                    activity.requestPermissions(new String[]{permission}, newVal);
                }
                break;
            }
            case 1: {
                IntentSender sender = (IntentSender) l;
                MainActivity activity = (MainActivity) this.activity;
                int newVal = activity.textZoom;
                activity.textZoom = newVal + 1;
                Integer key = newVal;
                GoogleSignInResult signInResult = (GoogleSignInResult) s;
                activity.activityResultCallbacks.put(key, signInResult);
                Activity autoboxing = activity;
                try {
                    // If launching fails, the stored callback is removed and the handler gets
                    // result 0 (cancelled) with null data, so the caller is not left waiting.
                    autoboxing.startIntentSenderForResult(sender, newVal, null, 0, 0, 0);
                } catch (Exception e) {
                    activity.activityResultCallbacks.remove(key);
                    signInResult.invoke(0, null);
                }
                break;
            }
            case 2: {
                Intent intent = (Intent) l;
                MainActivity activity = (MainActivity) this.activity;
                int newVal = activity.textZoom;
                activity.textZoom = newVal + 1;
                Integer key = newVal;
                Function2 resultHandler = (Function2) s;
                activity.activityResultCallbacks.put(key, resultHandler);
                try {
                    activity.startActivityForResult(intent, newVal);
                } catch (Exception e) {
                    // Same cleanup as above: drop the stored handler and report a cancelled
                    // result.
                    activity.activityResultCallbacks.remove(key);
                    resultHandler.invoke(0, null);
                }
                break;
            }
            case 3: {
                JsBridge bridge = (JsBridge) this.activity;
                MainActivity a = bridge.activity;
                StartIntentSenderCallback h = new StartIntentSenderCallback(bridge, (String) s, (Function1) l);
                GoogleSignInResult aux = new GoogleSignInResult(bridge, (String) s, (Function1) l, 0);
                AuthorizationClient drvClient = Identity.getAuthorizationClient(a);
                // Only the drive.file scope is requested.
                List scopes = CollectionsKt.listOf(new Scope("https://www.googleapis.com/auth/drive.file"));
                Task<AuthorizationResult> authResult = drvClient.authorize(AuthorizationRequest.builder().setRequestedScopes(scopes).build());
                // Success goes to DriveCallback kind 3 with both handlers; failure goes to aux
                // through SignInCallback.onFailure. Both listeners run on the main thread.
                SignInCallback sca1 = new SignInCallback(0, new DriveCallback(3, h, aux));
                Executor executor = TaskExecutors.MAIN_THREAD;
                authResult.addOnSuccessListener(executor, sca1);
                SignInCallback sca2 = new SignInCallback(1, aux);
                authResult.addOnFailureListener(executor, sca2);
                break;
            }
            default: {
                Function0 task = (Function0) this.activity;
                JsBridge b = (JsBridge) this.payload;
                JSONObject aux;
                try {
                    // A throwing task, or a result that is not a JSONObject, becomes an error
                    // JSON.
                    aux = (JSONObject) task.invoke();
                } catch (Exception e) {
                    aux = JsBridge.errorJson(e.getMessage());
                }
                MainActivity k = b.activity;
                k.sendCallback((String) s, aux);
                break;
            }
        }
    }
}
