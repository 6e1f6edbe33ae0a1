// Stand-in for Play services GoogleApi client (ML Kit): compile-only, never reached by the app.
package Q;

import android.content.Context;
import app.routes.ApiRouter;

public final class b_2 {
    public static ApiRouter k;

    public b_2(Context context, Object looper, ApiRouter api, O.k_2 options, M.e_2 settings) {
    }
}
