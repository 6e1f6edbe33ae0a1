// Stand-in for androidx.lifecycle ViewModelStoreOwner: compile-only, never reached by the app.
package androidx.lifecycle;

public interface ViewModelStoreOwner {
}
