/*
 * isSupported accepts a vendor and product pair when UsbDeviceMode lists it as either a combo or a
 * single device.
 */
package lib.base.device.util;

import sdk.audio.usb.util.UsbDeviceMode;

/**
 * 设备配置：当前模式，以及某个 USB 设备是否受支持（与 UsbDeviceMode 同一张设备表）
 */
public class DeviceConfig {

    public static int mode = 0;

    public static boolean isSupported(int vendorId, int productId) {
        return UsbDeviceMode.isComboDevice(vendorId, productId)
                || UsbDeviceMode.isSingleDevice(vendorId, productId);
    }
}
