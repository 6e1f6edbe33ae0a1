// Stand-in for androidx.lifecycle CreationExtras: compile-only, never reached by the app.
package o;

public class b_2 {
    public Object a;
}
