// Stand-in for Play services TaskCompletionSource: compile-only, never reached by the app.
package com.google.android.gms.tasks;

public class TaskCompletionSource {
    public boolean trySetException(Exception error) {
        throw new UnsupportedOperationException();
    }
}
