// Stand-in for androidx.lifecycle ViewModelStore: compile-only, never reached by the app.
package androidx.lifecycle;

import java.util.HashMap;

public class x_2 {
    public final HashMap<String, Object> a = new HashMap<>();
}
