// Stand-in for datatransport PersistedEvent: compile-only, never reached by the app.
package D;

public final class b_2 {
    public final long a;
    public final x.b_2 b;
    public final x.a_2 c;

    public b_2(long a, x.b_2 b, x.a_2 c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
