/*
 * Works out which runtime permissions the app needs on the running Android version, checks them,
 * and asks the system only for those not yet granted. getRequiredPermissions builds the list, and
 * hasRequiredPermissions and requestRequiredPermissions apply it. Both paths go through
 * hasPermission, which logs each check. The Permission enum maps names to the manifest permission
 * strings passed to the platform calls.
 */
package ai.fenrinia.myzenia.utils;

import app.file.LogUtil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtil {
    /**
     * Built once in the static block. It holds RECORD_AUDIO, which getRequiredPermissions appends
     * last.
     */
    public static final Permission[] audioPermissions;

    static {
        String[] specialPermissions = {
                "android.permission.SYSTEM_ALERT_WINDOW",
                "android.permission.WRITE_SETTINGS",
        };
        Permission[] phonePermissions = {
                Permission.CALL_PHONE,
                Permission.READ_PHONE_STATE,
        };
        Permission[] locationPermissions = {
                Permission.ACCESS_COARSE_LOCATION,
                Permission.ACCESS_FINE_LOCATION,
        };
        audioPermissions = new Permission[]{
                Permission.RECORD_AUDIO,
        };
    }

    public static void requestRequiredPermissions(Activity activity) {
        requestPermissions(activity, getRequiredPermissions());
    }

    public static boolean hasRequiredPermissions(Context context) {
        return hasPermissions(context, getRequiredPermissions());
    }

    /**
     * On API 29 (Q) or lower the list is WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE,
     * RECORD_AUDIO. Above that, write access is left out, giving READ_EXTERNAL_STORAGE and
     * RECORD_AUDIO. A new array is built on each call.
     */
    public static Permission[] getRequiredPermissions() {
        List<Permission> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
        }

        permissions.add(Permission.READ_EXTERNAL_STORAGE);
        permissions.addAll(Arrays.asList(audioPermissions));
        return permissions.toArray(new Permission[0]);
    }

    /**
     * Granted permissions are filtered out first, so an empty or fully granted input makes no
     * system request. Otherwise the rest are asked for in one batch; for example, only
     * RECORD_AUDIO when storage is already granted.
     */
    public static void requestPermissions(Activity activity, Permission... permissions) {
        List<String> permissionsRaw = new ArrayList<>();
        for (Permission permission : permissions) {
            if (!hasPermission(activity, permission)) {
                permissionsRaw.add(permission.permission);
            }
        }
        if (!permissionsRaw.isEmpty()) {
            requestPermissionsRaw(activity, permissionsRaw.toArray(new String[0]));
        }
    }

    /**
     * Stops at the first missing permission. An empty array returns true.
     */
    public static boolean hasPermissions(Context context, Permission... permissions) {
        for (Permission permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, Permission permission) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, permission.permission) == PackageManager.PERMISSION_GRANTED;
        LogUtil.info("PermissionUtils", "permission: " + permission.name() + ", hasPermission? " + hasPermission);
        return hasPermission;
    }

    /**
     * Uses request code 0, so the activity's onRequestPermissionsResult receives the outcome under
     * code 0. The call returns before the user answers.
     */
    public static void requestPermissionsRaw(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            LogUtil.debug("PermissionUtils", "requestPermission: " + permission);
        }
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }


    /**
     * Each constant carries the Android manifest permission string that the check and request
     * calls pass to the platform.
     */
    public enum Permission {
        READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
        WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
        CALL_PHONE("android.permission.CALL_PHONE"),
        READ_PHONE_STATE("android.permission.READ_PHONE_STATE"),
        PROCESS_OUTGOING_CALLS("android.permission.PROCESS_OUTGOING_CALLS"),
        GET_ACCOUNTS("android.permission.GET_ACCOUNTS"),
        READ_CONTACTS("android.permission.READ_CONTACTS"),
        RECORD_AUDIO("android.permission.RECORD_AUDIO"),
        ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
        ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION");

        public String permission;

        Permission(String permission) {
            this.permission = permission;
        }
    }

}
