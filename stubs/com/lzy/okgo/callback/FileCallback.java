// Stand-in for OkGo 3.x's FileCallback (com.lzy.okgo.callback), not served by any registry here.
// Written from this project's callers (OkGoUpdateHttpUtil): writes the body to destDir/destName and reports progress.
package com.lzy.okgo.callback;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class FileCallback extends Callback<File> {
    private final String destDir;
    private final String destName;

    /**
     * Both must be non-null here; the library falls back to a default folder and takes the name
     * from the response when they are null.
     */
    public FileCallback(String destDir, String destName) {
        this.destDir = destDir;
        this.destName = destName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        File dir = new File(destDir);
        dir.mkdirs();
        File file = new File(dir, destName);
        long total = response.body().contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final Progress progress = new Progress();
                progress.totalSize = total;
                progress.fraction = total > 0 ? (float) done / total : 0f;
                OkGo.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgress(progress);
                    }
                });
            }
        }
        return file;
    }
}
