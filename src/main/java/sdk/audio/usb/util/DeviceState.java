/*
 * Keeps mutable public static fields that any class can read or write, with no locking and no
 * reset. Their values persist until the process ends.
 */
package sdk.audio.usb.util;

/**
 * State of the USB audio device and of the app's use of it, shared as static fields.
 */
public class DeviceState {
    public static int state;
    public static boolean connected;
    public static String deviceName;
    public static String currentDevice;
    public static String sn;
    public static int vendorId;
    public static int productId;
    // Product family: 1 = VL630, 2 = VL632 (the family BaseLocalService scans for)
    public static int deviceType = 2;
    public static int fwFlag;
    public static int sidetoneThreshold;
    public static String fwVersion;
    public static String driverVersion;
    public static String driverGitVersion;
    public static String jarVersion;
    public static long ncVersion;
    public static String controlDeviceId;
    public static String recordDeviceId;
    public static boolean playbackEnabled;
    public static boolean earBackOn;
    public static boolean earBackRequested;
}
