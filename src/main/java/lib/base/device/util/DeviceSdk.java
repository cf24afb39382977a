/*
 * Joins five DeviceState version fields into one key=value line for logs or display; any field
 * that is null appears as null.
 */
package lib.base.device.util;

import sdk.audio.usb.util.DeviceState;

/**
 * 当前设备的 SDK / 驱动 / 固件版本信息
 */
public class DeviceSdk {

    public static String getInfo() {
        return "jarVersion=" + DeviceState.jarVersion
                + ", driverVersion=" + DeviceState.driverVersion
                + ", driverGitVersion=" + DeviceState.driverGitVersion
                + ", fwVersion=" + DeviceState.fwVersion
                + ", ncVersion=" + DeviceState.ncVersion;
    }
}
