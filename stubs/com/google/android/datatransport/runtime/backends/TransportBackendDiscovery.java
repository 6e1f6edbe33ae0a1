// Stand-in for com.google.android.datatransport TransportBackendDiscovery: compile-only, never reached by the app.
package com.google.android.datatransport.runtime.backends;

public class TransportBackendDiscovery {
}
