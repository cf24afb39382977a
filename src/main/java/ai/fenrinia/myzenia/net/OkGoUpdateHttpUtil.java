/*
 * Adapts the update library's HttpManager interface to OkGo, so the update manager can fetch
 * version data and download the installer through OkGo. GET and POST hand back the response body
 * as a string. Downloads are written to a given folder and file name, with start, progress, result
 * and failure forwarded to the library's callback. Every failure reaches the caller only as the
 * same fixed message, and the response details are dropped.
 */
package ai.fenrinia.myzenia.net;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.util.Map;

/**
 * 使用OkGo请求网络
 */
public class OkGoUpdateHttpUtil implements HttpManager {

    /**
     * 异步GET请求
     *
     * @param url      路径
     * @param params   参数
     * @param callBack 回调
     */
    @Override
    public void asyncGet(String url, Map<String, String> params, final HttpManager.Callback callBack) {
        // The params map is attached to the request, and a successful response body is passed on
        // unchanged as a string.
        OkGo.<String>get(url)
                .params(params)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        // The super call keeps OkGo's own error handling; the caller gets only the
                        // fixed text, not the status code or the exception.
                        super.onError(response);
                        callBack.onError("异常");
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        callBack.onResponse(response.body());
                    }
                });
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, final HttpManager.Callback callBack) {
        // Same flow as asyncGet, except that the params travel with a POST request.
        OkGo.<String>post(url)
                .params(params)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        callBack.onError("异常");
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        callBack.onResponse(response.body());
                    }
                });
    }

    /**
     * 下载
     *
     * @param url      下载连接
     * @param path     下载路径
     * @param fileName 文件名称
     * @param callback 回调
     */
    @Override
    public void download(String url, String path, String fileName, final HttpManager.FileCallback callback) {
        OkGo.<File>get(url)
                .execute(new com.lzy.okgo.callback.FileCallback(path, fileName) {
                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        super.onStart(request);
                        // onBefore is signalled when the request starts, before any progress is
                        // reported.
                        callback.onBefore();
                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        callback.onResponse(response.body());
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        // fraction runs from 0 to 1 of the whole file and totalSize is its full
                        // length, so 0.5 with a totalSize of 2000000 means about 1000000 bytes are
                        // done.
                        callback.onProgress(progress.fraction, progress.totalSize);
                    }

                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        callback.onError("异常");
                    }
                });
    }
}
