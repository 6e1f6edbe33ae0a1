// Stand-in for androidx.loader LoaderManager view model: compile-only, never reached by the app.
package p;

public class b_2 extends androidx.lifecycle.v_2 {
    public SparseArrayCompat c;

    public b_2() {
    }

    public static final class SparseArrayCompat {
        public int[] a;
        public Object[] b;
        public int c;
    }
}
