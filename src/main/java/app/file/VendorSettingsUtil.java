/*
 * Tries three settings screens in order, moving on only on ActivityNotFoundException: a vendor
 * startup manager page by explicit component, then this app's details page, then the general
 * settings page.
 */
package app.file;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 打开厂商（华为）的应用启动管理页；没有该页面时打开本应用详情页，再不行打开系统设置
 */
public class VendorSettingsUtil {

    public static void openSettings(Context context) {
        Intent intent = new Intent();
        // NEW_TASK is needed because the context may not be an activity, and starting an activity
        // from a non-activity context without it fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        try {
            context.startActivity(intent);
            return;
        } catch (ActivityNotFoundException e) {
            LogUtil.info("VendorSettingsUtil", "vendor settings not found: " + e.getMessage());
        }
        Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        detailsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(detailsIntent);
        } catch (ActivityNotFoundException e) {
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This last start is not caught, so on a device with none of the three screens the
            // exception reaches the caller.
            context.startActivity(settingsIntent);
        }
    }
}
