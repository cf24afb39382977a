// Stand-in for OkGo 3.x (com.lzy.okgo), which no registry here serves. Written from this project's callers
// (MyApp, OkGoUpdateHttpUtil, UserSuggestActivity): only the members they use. Requests go through okhttp3.
package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();

    private Handler delivery;
    /**
     * This is a plain OkHttpClient with OkHttp's own default timeouts; the library's default
     * client uses 60-second timeouts.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    /** Only NO_CACHE exists here: nothing is cached, so the cache time has no effect. */
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private long cacheTime;
    /**
     * Defaults to 0 here; the library's default is 3 retries.
     */
    private int retryCount;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    /** Callbacks are delivered on the main thread through a handler made here. */
    public OkGo init(Application app) {
        delivery = new Handler(Looper.getMainLooper());
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    public OkGo setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public OkGo setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    /** How many times a request that failed on the network is sent again. */
    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<T>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<T>(url);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void runOnMain(Runnable runnable) {
        delivery.post(runnable);
    }
}
