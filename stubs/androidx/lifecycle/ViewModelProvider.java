// Stand-in for androidx.lifecycle ViewModelProvider and its creation-extras key: compile-only, never reached by the app.
package androidx.lifecycle;

public class ViewModelProvider {
    public static class NewInstanceFactory {
        public static Object VIEW_MODEL_KEY;
    }
}
