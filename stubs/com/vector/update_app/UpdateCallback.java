// Stand-in for the update library's UpdateCallback (com.vector.update_app), which no registry here serves.
// Written from this project's callers: the five hooks they override, called by UpdateAppManager.checkNewApp.
package com.vector.update_app;

public abstract class UpdateCallback {

    /** Turns the server's answer into a bean; isUpdate() decides between hasNewApp and noNewApp. */
    protected abstract UpdateAppBean parseJson(String json);

    /**
     * Abstract here, while the library's hasNewApp shows the update dialog by default.
     */
    protected abstract void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager);

    /** Before the request is sent. */
    protected abstract void onBefore();

    /** When the answer or the network error has come back, before it is handled. */
    protected abstract void onAfter();

    /** No newer version, or the request failed (error says why). */
    protected abstract void noNewApp(String error);
}
