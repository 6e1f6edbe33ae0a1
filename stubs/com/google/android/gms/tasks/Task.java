// Stand-in for Play services' Task (play-services-tasks): pending until completed once (result, failure or cancel), then runs its listeners on their executors.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {
    private final Object lock = new Object();
    private final List<Object[]> listeners = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return listen(executor, 0, listener);
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(executor, 1, listener);
    }

    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return listen(executor, 2, listener);
    }

    // Completes the task once; a later completion is refused (false) and changes nothing.
    boolean complete(TResult result, Exception exception, boolean canceled) {
        List<Object[]> waiting;
        synchronized (lock) {
            if (complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Object[] entry : waiting) {
            dispatch((Executor) entry[0], (Integer) entry[1], entry[2]);
        }
        return true;
    }

    // kind: 0 success, 1 failure, 2 cancel (one object may be several listeners at once).
    private Task<TResult> listen(Executor executor, int kind, Object listener) {
        synchronized (lock) {
            if (!complete) {
                listeners.add(new Object[]{executor, kind, listener});
                return this;
            }
        }
        dispatch(executor, kind, listener);
        return this;
    }

    // Each listener hears only its own outcome: success, failure or cancel.
    @SuppressWarnings("unchecked")
    private void dispatch(Executor executor, int kind, final Object listener) {
        final TResult value;
        final Exception failure;
        final boolean cancel;
        synchronized (lock) {
            value = result;
            failure = exception;
            cancel = canceled;
        }
        if (cancel) {
            if (kind == 2) {
                executor.execute(() -> ((OnCanceledListener) listener).onCanceled());
            }
        } else if (failure != null) {
            if (kind == 1) {
                executor.execute(() -> ((OnFailureListener) listener).onFailure(failure));
            }
        } else if (kind == 0) {
            executor.execute(() -> ((OnSuccessListener<? super TResult>) listener).onSuccess(value));
        }
    }
}
