// Stand-in for datatransport event metadata entry: compile-only, never reached by the app.
package D;

public final class h_2 {
    public String a;
    public String b;
}
