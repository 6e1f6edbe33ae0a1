/*
 * Performs one deferred launch chosen by kind: a runtime permission request, an IntentSender or
 * intent started for a result, an authorization request for the drive.file scope, or a background
 * task whose JSON result goes back to the page. Kinds 0 to 2 each take a fresh request code from
 * the activity's nextRequestCode counter and store their handler under that code in
 * permissionCallbacks or activityResultCallbacks. Kind 3 attaches SignInCallback listeners for
 * success and failure to the authorization task. The default case runs a Function0 and passes its
 * result, or an error JSON, to sendCallback under the callback id held in extra.
 */
package app.actions;

import android.content.pm.PackageManager;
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
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The four-argument constructor takes extra before payload. For example, FileChooserClient
 * passes the result handler as extra and the intent as payload.
 */
public final class DeferredLauncher implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public DeferredLauncher(Object target, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Kind 4 reaches the default branch: target is the task, payload is the bridge, and extra is
     * the callback id passed to sendCallback.
     */
    public DeferredLauncher(Function0 task, JsBridge bridge, String extra) {
        this.kind = 4;
        this.target = task;
        this.payload = bridge;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final Object payload = this.payload;
        final Object extra = this.extra;
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                // In this case extra holds the permission name and payload holds the Function1
                // handler, which receives Boolean.TRUE when the permission is already granted.
                String permission = (String) extra;
                // An already granted permission calls the handler at
                // once, without prompting.
                int result = activity.checkSelfPermission(permission);
                Function1 permissionHandler = (Function1) payload;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    permissionHandler.invoke(Boolean.TRUE);
                } else {
                    // activity.nextRequestCode is read and incremented here as a request-code counter, so
                    // each pending request gets its own key.
                    int requestCode = activity.nextRequestCode;
                    activity.nextRequestCode = requestCode + 1;
                    Integer key = requestCode;
                    // The handler is stored under the same code before the request is sent, so the
                    // code that comes back can be matched to it.
                    activity.permissionCallbacks.put(key, permissionHandler);
                    activity.requestPermissions(new String[]{permission}, requestCode);
                }
                break;
            }
            case 1: {
                IntentSender sender = (IntentSender) payload;
                MainActivity activity = (MainActivity) this.target;
                // Counter example: if nextRequestCode is 5, this launch uses 5 and the next launch
                // gets 6.
                int requestCode = activity.nextRequestCode;
                activity.nextRequestCode = requestCode + 1;
                Integer key = requestCode;
                GoogleSignInResult signInResult = (GoogleSignInResult) extra;
                activity.activityResultCallbacks.put(key, signInResult);
                try {
                    // If launching fails, the stored callback is removed and the handler gets
                    // RESULT_CANCELED with null data, so the caller is not left waiting.
                    activity.startIntentSenderForResult(sender, requestCode, null, 0, 0, 0);
                } catch (Exception e) {
                    activity.activityResultCallbacks.remove(key);
                    signInResult.invoke(Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case 2: {
                Intent intent = (Intent) payload;
                MainActivity activity = (MainActivity) this.target;
                int requestCode = activity.nextRequestCode;
                activity.nextRequestCode = requestCode + 1;
                Integer key = requestCode;
                Function2 resultHandler = (Function2) extra;
                activity.activityResultCallbacks.put(key, resultHandler);
                try {
                    // The failure path follows the IntentSender case: the handler is removed and
                    // then called with RESULT_CANCELED and a null intent.
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    activity.activityResultCallbacks.remove(key);
                    resultHandler.invoke(Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case 3: {
                JsBridge bridge = (JsBridge) this.target;
                MainActivity activity = bridge.activity;
                // Both handlers share the callback id from extra and the Function1 from payload;
                // senderCallback is reached on success through DriveCallback, and signInResult on
                // failure.
                StartIntentSenderCallback senderCallback = new StartIntentSenderCallback(bridge, (String) extra, (Function1) payload);
                GoogleSignInResult signInResult = new GoogleSignInResult(bridge, (String) extra, (Function1) payload, 0);
                AuthorizationClient client = Identity.getAuthorizationClient(activity);
                // Only the drive.file scope is requested.
                List scopes = CollectionsKt.listOf(new Scope("https://www.googleapis.com/auth/drive.file"));
                Task<AuthorizationResult> authResult = client.authorize(AuthorizationRequest.builder().setRequestedScopes(scopes).build());
                // Success goes to DriveCallback kind 3 with both handlers; failure goes to signInResult
                // through SignInCallback.onFailure. Both listeners run on the main thread.
                SignInCallback successListener = new SignInCallback(0, new DriveCallback(3, senderCallback, signInResult));
                Executor executor = TaskExecutors.MAIN_THREAD;
                authResult.addOnSuccessListener(executor, successListener);
                SignInCallback failureListener = new SignInCallback(1, signInResult);
                authResult.addOnFailureListener(executor, failureListener);
                break;
            }
            default: {
                Function0 task = (Function0) this.target;
                JsBridge bridge = (JsBridge) this.payload;
                JSONObject result;
                try {
                    // A task that throws is turned into errorJson carrying its message, which may
                    // be null, so sendCallback runs in both outcomes.
                    result = (JSONObject) task.invoke();
                } catch (Exception e) {
                    result = JsBridge.errorJson(e.getMessage());
                }
                MainActivity activity = bridge.activity;
                // The callback id in extra tells the page which pending call this result belongs
                // to.
                activity.sendCallback((String) extra, result);
                break;
            }
        }
    }
}
