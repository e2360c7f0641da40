// Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms), which we cannot
// have: the two calls GoogleAccountCredential makes (getToken, clearToken).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

/**
 * Tokens come from the platform AccountManager: the Google account (type "com.google") named by
 * the caller, token type = the scope string ("oauth2:..."). No such account is an error; an account
 * without a token for that scope needs the user, who is sent to the account chooser.
 */
public class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        Account account = null;
        for (Account a : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (a.name.equals(accountName)) {
                account = a;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        String token;
        try {
            token = manager.blockingGetAuthToken(account, scope, false);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission", AccountManager.newChooseAccountIntent(account,
                    null, new String[]{ACCOUNT_TYPE}, true, null, scope, null, null));
        }
        return token;
    }

    /** Forgets a token the server refused, so the next getToken asks again. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
