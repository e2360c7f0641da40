// Stand-in for Google Play services' Scope (com.google.android.gms), which we cannot have: an OAuth
// scope a GoogleApiClient is built with, by its string.
package com.google.android.gms.common.api;

public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
