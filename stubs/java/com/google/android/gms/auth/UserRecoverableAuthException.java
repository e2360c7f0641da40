// Stand-in for Google Play services' UserRecoverableAuthException (com.google.android.gms), which
// we cannot have: a token the user must first grant, with the screen that lets them.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
