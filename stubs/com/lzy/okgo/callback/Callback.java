// Stand-in for OkGo 3.x's callback (com.lzy.okgo.callback), not served by any registry here.
// Written from this project's callers (OkGoUpdateHttpUtil, UserSuggestActivity): the hooks they override.
// onStart runs on the calling thread, convertResponse on the network thread, the rest on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * This is an abstract class with no onFinish, onCacheSuccess or uploadProgress hooks; in the
 * library, Callback is an interface.
 */
public abstract class Callback<T> {

    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
        if (response.getException() != null) {
            response.getException().printStackTrace();
        }
    }

    public void downloadProgress(Progress progress) {
    }

    /** Turns the HTTP answer into the body handed to onSuccess. */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;
}
