/*
 * Reads the phone's identity from android.os.Build as plain strings or flags. The two info methods
 * put several fields into a single comma-separated key=value line, for example
 * "Release=...,SDK=...". The vendor checks compare the manufacturer string without regard to case.
 */
package sdk.audio.usb.util;

import android.os.Build;

/**
 * Facts about the phone the app runs on.
 */
public class DeviceInfoUtil {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Build.MODEL without spaces, e.g. "Redmi K30i 5G" gives "RedmiK30i5G".
     */
    public static String getModel() {
        return Build.MODEL.replace(" ", "");
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getPrimaryInfo() {
        return "Brand=" + Build.BRAND + ",Manufacturer=" + Build.MANUFACTURER + ",Model=" + Build.MODEL
                + ",Product=" + Build.PRODUCT + ",Device=" + Build.DEVICE;
    }

    public static String getSecondaryInfo() {
        return "Release=" + Build.VERSION.RELEASE + ",SDK=" + Build.VERSION.SDK_INT + ",Board=" + Build.BOARD
                + ",Hardware=" + Build.HARDWARE + ",Display=" + Build.DISPLAY;
    }

    public static String getSdkVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isVivo() {
        // The literal is the receiver, so a null manufacturer gives false instead of throwing, and
        // "VIVO" also matches.
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
