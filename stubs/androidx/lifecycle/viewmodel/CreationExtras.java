// Stand-in for androidx.lifecycle CreationExtras and CreationExtras.Empty: compile-only, never reached by the app.
package androidx.lifecycle.viewmodel;

public class CreationExtras {
    public Object map;

    public static final class Empty extends CreationExtras {
        public static Empty INSTANCE;
    }
}
