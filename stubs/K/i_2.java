// Stand-in for a merged library Provider: compile-only, never reached by the app.
package K;

public class i_2 {
    public Object get() {
        throw new UnsupportedOperationException();
    }
}
