// Stand-in for ML Kit / Play services client options: compile-only, never reached by the app.
package O;

public final class k_2 {
    public k_2(String name) {
    }
}
