// Stand-in for com.google.android.datatransport CctBackendFactory: compile-only, never reached by the app.
package com.google.android.datatransport.cct;

public class CctBackendFactory {
    public CctBackendFactory() {
    }
}
