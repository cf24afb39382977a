// Stand-in for the update library's HttpManager (com.vector.update_app), which no registry here serves.
// Written from this project's callers (OkGoUpdateHttpUtil implements it; UpdateAppManager calls it).
package com.vector.update_app;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public interface HttpManager extends Serializable {

    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        void onProgress(float progress, long totalSize);

        void onError(String error);

        void onResponse(File file);

        void onBefore();
    }
}
