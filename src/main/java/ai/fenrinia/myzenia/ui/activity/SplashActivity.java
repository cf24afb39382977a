/*
 * Launch screen that waits two seconds, then sends the user to one of five screens based on stored
 * flags and granted permissions, and finishes itself on every path. The checks run in a fixed
 * order: privacy consent, then overlay and required permissions, then whether the guide was
 * completed, then whether data was initialised for the current version name.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.core.common.util.AppInfo;
import app.file.ConfigStore;
import app.file.LogUtil;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.utils.PermissionUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

public class SplashActivity extends BaseActivity {
    private Context context;//上下文
    /**
     * Holds the delayed navigation so onDestroy can cancel it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("SplashActivity","SplashActivity--------------------------->onCreate()");
        // When this activity is not the root of its task, it closes at once, so a second launch
        // does not stack another splash over the running screens.
        if (!isTaskRoot())//如果当前activity不是根activity，结束当前activity
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        context=this;
        // navigateNext runs after 2,000 ms on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        }, 2000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping every pending callback keeps a destroyed splash from starting another screen
        // when the delay runs out.
        handler.removeCallbacksAndMessages(null);
    }

    private void navigateNext() {
        boolean isPrivacy= ConfigStore.getBoolean(context, "is_privacy",false);
        // Without stored privacy consent, the privacy screen comes first, before any permission
        // checks.
        if(!isPrivacy){
            Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
            startActivity(intent);
            finish();
        }else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) && PermissionUtil.hasRequiredPermissions(context)) {
            boolean isGuideSetting=ConfigStore.getBoolean(context, "is_guide",false);
            if(isGuideSetting){
                boolean hasInited= ConfigStore.getBoolean(getApplicationContext(), "config_myzenia_init_data",false);
                // MainActivity opens only when data was initialised and the version name is
                // unchanged; any other case goes to InitDataActivity.
                if (hasInited && !isVersionChanged()) { // 应用升级后需要重新初始化
                    Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intentMain);
                } else {
                    Intent intentInit = new Intent(getApplicationContext(), InitDataActivity.class);
                    startActivity(intentInit);
                }
                finish();
            }else{//跳转到初始设置引导页
                Intent intent = new Intent(getApplicationContext(), GuideSettingActivity.class);
                startActivity(intent);
                finish();
            }
        }else{
            // Missing overlay or required permissions send the user to the permissions screen.
            Intent intent = new Intent(getApplicationContext(), PermissionsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private boolean isVersionChanged() {
        String currentVersionName = AppInfo.getVersionName(context);
        String savedVersionName = ConfigStore.getString(context, "config_myzenia_version_name", "");
        // An empty saved name counts as a change, so a first run without a stored version name
        // also goes through InitDataActivity.
        if (TextUtils.isEmpty(savedVersionName)) {
            return true;
        }
        // A saved name that differs from the current version name in any way makes this true.
        return !TextUtils.equals(currentVersionName, savedVersionName);
    }
}
