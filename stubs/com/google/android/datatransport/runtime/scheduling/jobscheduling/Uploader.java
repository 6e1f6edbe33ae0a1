// Stand-in for datatransport Uploader: compile-only, never reached by the app.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class Uploader {
    public Object eventStore;
}
