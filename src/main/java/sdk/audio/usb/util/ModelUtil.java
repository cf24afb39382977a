/*
 * Identifies the device's firmware by comparing the stored firmware byte with one known value.
 */
package sdk.audio.usb.util;

public class ModelUtil {
    // Firmware family byte of the 16 kHz firmware (hex prefix "25", see BaseLocalService.startAAudio)
    private static final int SPECIAL_FIRMWARE = 0x25;

    /**
     * DeviceState.fwVersion holds the firmware family byte as a decimal string (AudioSource.checkFwVersion).
     */
    public static boolean isSpecialFirmware() {
        // 0x25 is 37, so this is true only when fwVersion is exactly "37"; a hex form such as "25"
        // does not match.
        return String.valueOf(SPECIAL_FIRMWARE).equals(DeviceState.fwVersion);
    }
}
