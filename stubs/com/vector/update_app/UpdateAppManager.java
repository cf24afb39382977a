// Stand-in for the update library's UpdateAppManager (com.vector.update_app), which no registry here serves.
// Written from this project's callers (MainActivity, SettingActivity, AboutActivity): the builder they fill,
// checkNewApp and showDialogFragment. The dialog is built in code and downloads the file into the cache dir.
package com.vector.update_app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Builds a plain Dialog in code and downloads into the activity's cache dir with no install step,
 * where the library shows an UpdateDialogFragment and installs the downloaded APK.
 */
public class UpdateAppManager {
    private final Activity activity;
    private final HttpManager httpManager;
    private final String updateUrl;
    private final ExceptionHandler exceptionHandler;
    private final boolean post;
    private final int topPic;
    private final IUpdateDialogFragmentListener dialogListener;
    private UpdateAppBean updateApp;

    private UpdateAppManager(Builder builder) {
        activity = builder.activity;
        httpManager = builder.httpManager;
        updateUrl = builder.updateUrl;
        exceptionHandler = builder.exceptionHandler;
        post = builder.post;
        topPic = builder.topPic;
        dialogListener = builder.dialogListener;
    }

    /** Asks the update URL (GET, or POST after setPost(true)) and hands the answer to the callback. */
    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback answer = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                callback.onAfter();
                try {
                    updateApp = callback.parseJson(result);
                    if (updateApp != null && updateApp.isUpdate()) {
                        callback.hasNewApp(updateApp, UpdateAppManager.this);
                    } else {
                        callback.noNewApp("没有新版本");
                    }
                } catch (Exception e) {
                    if (exceptionHandler != null) {
                        exceptionHandler.onException(e);
                    } else {
                        callback.noNewApp(String.valueOf(e));
                    }
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                callback.noNewApp(error);
            }
        };
        if (post) {
            // The params map is always empty in this stub, while the library's checkNewApp puts
            // the app's version name in it before the request.
            httpManager.asyncPost(updateUrl, new HashMap<String, String>(), answer);
        } else {
            httpManager.asyncGet(updateUrl, new HashMap<String, String>(), answer);
        }
    }

    /** Shows the new version and its log; the button downloads the file through the HttpManager. */
    public void showDialogFragment() {
        if (updateApp == null || activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        if (topPic != 0) {
            ImageView top = new ImageView(activity);
            top.setImageResource(topPic);
            layout.addView(top);
        }
        TextView title = new TextView(activity);
        title.setText("发现新版本 " + updateApp.getNewVersion());
        layout.addView(title);
        TextView log = new TextView(activity);
        log.setText(updateApp.getUpdateLog());
        layout.addView(log);
        final TextView status = new TextView(activity);
        layout.addView(status);
        final Button download = new Button(activity);
        download.setText("立即升级");
        layout.addView(download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download.setEnabled(false);
                download(status, download);
            }
        });
        dialog.setContentView(layout);
        dialog.setCancelable(!updateApp.isConstraint());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (dialogListener != null) {
                    dialogListener.onUpdateNotifyDialogCancel(updateApp);
                }
            }
        });
        dialog.show();
    }

    private void download(final TextView status, final Button button) {
        String url = updateApp.getApkFileUrl();
        String name = Uri.parse(url).getLastPathSegment();
        httpManager.download(url, activity.getCacheDir().getPath(), name == null ? "update.apk" : name,
                new HttpManager.FileCallback() {
                    @Override
                    public void onBefore() {
                        status.setText("0%");
                    }

                    @Override
                    public void onProgress(float progress, long totalSize) {
                        status.setText(Math.round(progress * 100) + "%");
                    }

                    @Override
                    public void onError(String error) {
                        status.setText(error);
                        button.setEnabled(true);
                    }

                    @Override
                    public void onResponse(File file) {
                        String md5 = updateApp.getNewMd5();
                        if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Of(file))) {
                            onError("md5 不符");
                        } else {
                            status.setText("下载完成 " + file.getPath());
                        }
                    }
                });
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private ExceptionHandler exceptionHandler;
        private boolean post;
        private int topPic;
        private IUpdateDialogFragmentListener dialogListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder handleException(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        /** true: the update URL is asked with POST, false: with GET. */
        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        /** Picture shown at the top of the update dialog. */
        public Builder setTopPic(int topPic) {
            this.topPic = topPic;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener dialogListener) {
            this.dialogListener = dialogListener;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
