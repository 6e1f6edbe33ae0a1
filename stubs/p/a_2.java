// Stand-in for androidx.loader LoaderManager loader info: compile-only, never reached by the app.
package p;

public class a_2 {
    public Loader l;
    public LoaderObserver n;
    public Object e;
    public int c_3;

    public static final class Loader {
        public Object a;
        public boolean b;
        public boolean c;
        public boolean d;
        public boolean e;
        public Object g;
        public Object h;
    }

    public static final class LoaderObserver {
        public boolean b;
    }
}
