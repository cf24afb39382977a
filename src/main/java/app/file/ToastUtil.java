/*
 * Shows a short toast from any thread by posting to a main-looper Handler when called off the main
 * thread. Every named variant leads to the same short toast.
 */
package app.file;

import ai.fenrinia.myzenia.MyApp;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具：可在任意线程调用，Toast 总是在主线程显示
 */
public class ToastUtil {

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(final String msg) {
        // Comparing loopers tells whether the caller is on the main thread; a background thread
        // has no looper or a different one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MyApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showText(String msg) {
        show(msg);
    }

    public static void showError(String msg) {
        show(msg);
    }

    public static void showSuccess(String msg) {
        show(msg);
    }

    public static void showMessage(String msg) {
        show(msg);
    }

    public static void showToast(String msg) {
        show(msg);
    }
}
