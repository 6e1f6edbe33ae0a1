// Stand-in for Play services TaskCompletionSource: compile-only, never reached by the app.
package i0;

public class h_2 {
    public void a(Exception error) {
        throw new UnsupportedOperationException();
    }
}
