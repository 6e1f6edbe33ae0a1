// Stand-in for a datatransport SQLiteEventStore callback: compile-only, never reached by the app.
package D;

public final class e_2 {
    public e_2(int kind, Object target) {
    }
}
