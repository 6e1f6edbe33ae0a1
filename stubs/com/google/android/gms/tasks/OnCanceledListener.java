// Stand-in for Play services' OnCanceledListener (play-services-tasks): called when a task is cancelled.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
