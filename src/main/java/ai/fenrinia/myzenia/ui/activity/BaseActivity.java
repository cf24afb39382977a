/*
 * Base for the app's screens: each one is registered with ActivityTracker for its lifetime and has
 * at most one loading dialog showing at a time.
 */
package ai.fenrinia.myzenia.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.base.ui.activity.ActivityTracker;

import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

public class BaseActivity extends AppCompatActivity {
    public LoadingDialog loadingDialog;

    public void showLoading(String msg) {
        // Closes any dialog still showing, so a second call replaces it instead of stacking
        // dialogs.
        dismissLoading();
        loadingDialog = new LoadingDialog(this);
        // 正在加载提示信息
        loadingDialog.setLoadingText(msg);
        // 加载成功提示语
        loadingDialog.setSuccessText("success");
        // The back key is not intercepted while the dialog shows.
        loadingDialog.setInterceptBack(false);
        // 加载动画旋转速度
        loadingDialog.setLoadSpeed(LoadingDialog.Speed.SPEED_ONE);
        loadingDialog.setRepeatCount(10);
        loadingDialog.setShowTime(10000L);
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog before the activity goes away, then unregisters to pair with the
        // register call in onCreate.
        dismissLoading();
        ActivityTracker.unregister(this);
    }
}
