// Stand-in for datatransport TransportContext (com.google.android.datatransport.runtime): compile-only, never reached by the app.
package com.google.android.datatransport.runtime;

public class TransportContext {
}
