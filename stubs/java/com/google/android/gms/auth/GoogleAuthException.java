// Stand-in for Google Play services' GoogleAuthException (com.google.android.gms), which we
// cannot have: thrown by the GoogleAuthUtil stand-in, caught by GoogleAccountCredential.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
