/*
 * Reads the app's label and version from the PackageManager on every call, with no caching. The
 * version getters fall back to an empty name or to code 0 when the package lookup fails.
 */
package app.core.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用名称与版本信息
 */
public class AppInfo {

    public static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // loadLabel resolves the label resource, or falls back to the package name when the app
        // has no label.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 fetches only the base fields, which include versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
