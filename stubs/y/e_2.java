// Stand-in for a merged library class built from a context: compile-only, never reached by the app.
package y;

import android.content.Context;

public final class e_2 {
    public e_2(Context context, d_2 value) {
    }
}
