// Stand-in for Google Play services' GooglePlayServicesAvailabilityException
// (com.google.android.gms), which we cannot have. GoogleAccountCredential's bytecode catches it;
// the stand-ins never throw it, since they are always available.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
