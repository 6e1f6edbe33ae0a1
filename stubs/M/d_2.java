// Stand-in for Play services ApiException: compile-only, never reached by the app.
package M;

import com.google.android.gms.common.api.Status;

public final class d_2 extends Exception {
    public d_2(Status status) {
    }
}
