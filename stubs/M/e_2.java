// Stand-in for Play services GoogleApi settings: compile-only, never reached by the app.
package M;

public final class e_2 {
    public static e_2 c;
}
