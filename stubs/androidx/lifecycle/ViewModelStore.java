// Stand-in for androidx.lifecycle ViewModelStore: compile-only, never reached by the app.
package androidx.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    public final HashMap<String, Object> map = new HashMap<>();
}
