/*
 * Holds the vendor and product ids the app accepts, plus the ids of the device in use. The two
 * checks require the vendor id and the product id to match together.
 */
package sdk.audio.usb.util;

/**
 * Supported USB devices and the one in use. The same ids are in lib.base.device.util.DeviceConfig and
 * res/xml/device_filter.xml.
 */
public class UsbDeviceMode {
    public static final int VENDOR_ID = 0x3B6E;            // 15214
    public static final int PRODUCT_ID_COMBO = 0x2631;     // 9777
    public static final int PRODUCT_ID_SINGLE = 0x0631;    // 1585

    // Ids and family (1 = VL630, 2 = VL632) of the device in use; 0 when none
    public static int currentVendorId;
    public static int currentProductId;
    public static int currentDeviceType;

    /**
     * The combo and single devices share the vendor id and differ only in product id: 0x2631
     * against 0x0631.
     */
    public static boolean isComboDevice(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == PRODUCT_ID_COMBO;
    }

    public static boolean isSingleDevice(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == PRODUCT_ID_SINGLE;
    }
}
