// Stand-in for OkGo 3.x's response (com.lzy.okgo.model.Response), not served by any registry here.
// Written from this project's callers (OkGoUpdateHttpUtil, UserSuggestActivity).
package com.lzy.okgo.model;

/**
 * The library's Response also has isSuccessful, code and headers.
 */
public class Response<T> {
    private final T body;
    private final Throwable exception;

    public Response(T body, Throwable exception) {
        this.body = body;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }
}
