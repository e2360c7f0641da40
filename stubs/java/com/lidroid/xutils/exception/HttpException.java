// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers: only what they use.
package com.lidroid.xutils.exception;

/** A failed request. The code is the HTTP status, or 0 when no status came back (timeout, no network). */
public class HttpException extends Exception {
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
