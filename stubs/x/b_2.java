// Stand-in for datatransport TransportContext: compile-only, never reached by the app.
package x;

public class b_2 {
}
