// Stand-in for OkGo 3.x's StringCallback (com.lzy.okgo.callback), not served by any registry here.
// Written from this project's callers (OkGoUpdateHttpUtil, UserSuggestActivity).
package com.lzy.okgo.callback;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        // The library returns null for a missing body; here that case throws.
        return response.body().string();
    }
}
