/*
 * Static helpers for newer Android APIs: one reads the wrapped intent extra with the typed
 * getParcelableExtra overload, the other registers a back callback at default priority.
 */
package app.actions;

import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static Object getIntentExtra(Intent intent) {
        // The Class-typed getParcelableExtra overload requires API 33.
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackPressHandler handler) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, handler);
    }
}
