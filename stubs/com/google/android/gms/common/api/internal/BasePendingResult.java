// Stand-in for Play services BasePendingResult: compile-only, never reached by the app.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

public class BasePendingResult<R> {
    public final void forceFailureUnlessReady(Status status) {
        throw new UnsupportedOperationException();
    }
}
