// Stand-in for datatransport's Dagger InstanceFactory (here holding the application context): compile-only,
// never reached by the app.
package com.google.android.datatransport.runtime.dagger.internal;

public class InstanceFactory {
    public Object instance;
}
