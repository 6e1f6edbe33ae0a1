// Stand-in for a datatransport SQLiteEventStore callback (ApiRouter.a, type 17): compile-only, never reached by the app.
package B;

import java.util.ArrayList;

public final class b_2 {
    public b_2(D.i_2 store, ArrayList<Object> events, x.b_2 context) {
    }
}
