/*
 * Gates entry into the app behind runtime permissions and the draw-over-other-apps permission. The
 * button starts the check, onRequestPermissionsResult and onActivityResult pick the flow back up,
 * and navigateNext finally opens InitDataActivity or GuideSettingActivity depending on the stored
 * is_guide flag, then closes this screen.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.ConfigStore;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.utils.PermissionUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class PermissionsActivity extends BaseActivity implements View.OnClickListener {

    public Button actionButton;
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        this.context = this;

        this.actionButton = findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                // Below API 23, permissions are granted at install time, so the runtime request is
                // skipped and only the routing runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //android 6.0 以上版本
                    checkPermissions();
                } else { //android 6.0 以下版本
                    navigateNext();
                }
                break;
        }
    }

    /**
     * 检查权限
     */
    public void checkPermissions() {
        // Requests the missing permissions, whose answer arrives in onRequestPermissionsResult, or
        // moves on at once when everything is already granted.
        if (!PermissionUtil.hasRequiredPermissions(this)) {
            PermissionUtil.requestRequiredPermissions(this);
        } else {
            navigateNext();
        }
    }

    /**
     * 回调结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not inspected; the flow moves on to the overlay check either way.
        navigateNext();
    }

    /**
     * 跳转到下一步
     */
    public void navigateNext() {
        // Settings.canDrawOverlays exists only from API 23, which is why the version test comes
        // first. Request code 2 marks the return from the overlay settings screen in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) { //当前无权限，请授权
            Log.e("PermissionsActivity", "-----------当前悬浮无权限，请授权");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 2);
        } else {
            Log.e("PermissionsActivity", "有悬浮揣窗权限-------------->");
            if (ConfigStore.getBoolean(context, "is_guide", false)) {
                startActivity(new Intent(getApplicationContext(), InitDataActivity.class));
            } else {
                startActivity(new Intent(getApplicationContext(), GuideSettingActivity.class));
            }
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 re-runs the permission check. Code 2 routes onward without re-checking the
        // overlay permission.
        if (requestCode == 1) {
            checkPermissions();
        } else if (requestCode == 2) {
            if (ConfigStore.getBoolean(context, "is_guide", false)) {
                startActivity(new Intent(getApplicationContext(), InitDataActivity.class));
            } else {
                startActivity(new Intent(getApplicationContext(), GuideSettingActivity.class));
            }
            finish();
        }
    }
}
