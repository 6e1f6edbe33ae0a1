// Stand-in for Play services' Scope (play-services-basement): one OAuth scope, named by its address.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
