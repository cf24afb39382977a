/*
 * Opens settings screens and starts permission requests for an activity; nothing here waits for
 * the user's answer.
 */
package app.file;

import ai.fenrinia.myzenia.utils.PermissionUtil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * 权限页面与存储权限
 */
public class PermissionHelper {

    // 打开本应用的详情设置页
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    // 申请应用需要的权限（存储、录音）
    public static void requestPermissions(Activity activity) {
        PermissionUtil.requestRequiredPermissions(activity);
    }

    /**
     * API 30 及以上：有"所有文件访问"权限时返回 true，否则打开该权限的设置页并返回 false。
     * 更低版本：有读存储权限时返回 true，否则申请并返回 false。
     */
    public static boolean checkStoragePermission(Activity activity) {
        // From API 30 (R), broad file access is a special permission that only its system settings
        // page can grant, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            // false only means a prompt was opened, so callers have to check again once the user
            // returns.
            return false;
        }
        // Below API 30 the ordinary read-storage runtime permission is enough.
        if (PermissionUtil.hasPermission(activity, PermissionUtil.Permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        PermissionUtil.requestPermissions(activity, PermissionUtil.Permission.READ_EXTERNAL_STORAGE);
        return false;
    }
}
