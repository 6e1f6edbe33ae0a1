// Stand-in for a merged library context holder: compile-only, never reached by the app.
package b;

public class a_2 {
    public Object a;
}
