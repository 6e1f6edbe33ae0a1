// Stand-in for a datatransport runtime holder: compile-only, never reached by the app.
package C;

public class j_2 {
    public Object c;
}
