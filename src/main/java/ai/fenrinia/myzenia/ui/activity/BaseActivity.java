package ai.fenrinia.myzenia.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.base.ui.activity.ActivityTracker;

import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

public class BaseActivity extends AppCompatActivity {
    public LoadingDialog loadingDialog;

    public void showLoading(String msg) {
        loadingDialog = new LoadingDialog(this);
        // 正在加载提示信息
        loadingDialog.b(msg);
        // 加载成功提示语
        loadingDialog.c("success");
        loadingDialog.a(false);
        // 加载动画旋转速度
        loadingDialog.a(LoadingDialog.Speed.SPEED_ONE);
        loadingDialog.c(10);
        loadingDialog.a(10000L);
        loadingDialog.g();
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.a();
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
        ActivityTracker.unregister(this);
    }
}
