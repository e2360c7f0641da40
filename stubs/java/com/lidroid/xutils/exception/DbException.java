// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers: only what they use.
package com.lidroid.xutils.exception;

/** A database failure; checked, since every caller catches it. */
public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
