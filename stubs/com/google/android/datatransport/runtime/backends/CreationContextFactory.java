// Stand-in for datatransport CreationContextFactory: compile-only, never reached by the app.
package com.google.android.datatransport.runtime.backends;

public class CreationContextFactory {
}
