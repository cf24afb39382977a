// Stand-in for OkGo 3.x's PostRequest (com.lzy.okgo.request), not served by any registry here.
// Written from this project's callers (OkGoUpdateHttpUtil, UserSuggestActivity): POST of the params as a
// form (application/x-www-form-urlencoded).
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.FormBody;

/**
 * Sends only the params as a form body; OkGo's PostRequest can also send JSON, strings, files or
 * multipart bodies.
 */
public class PostRequest<T> extends Request<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        return new okhttp3.Request.Builder().url(url).post(form.build()).build();
    }
}
