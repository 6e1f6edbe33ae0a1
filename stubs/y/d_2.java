// Stand-in for a merged library value type: compile-only, never reached by the app.
package y;

public class d_2 {
}
