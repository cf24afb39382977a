/*
 * A process-wide singleton drives device discovery. scanDevices picks the first connected device
 * that UsbDeviceMode lists as combo or single. It does nothing if that device is already current,
 * builds an AudioSource for it when permission is held, and otherwise asks for permission.
 * attachDevice records the device's ids and name in the static UsbDeviceMode and DeviceState
 * fields before passing the source to the event listener; detachDevice clears them again. Other
 * code reads those static fields to find the current device. The listener must be set before
 * scanning, or errors and new sources are lost.
 */
package sdk.audio.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.file.LogUtil;
import sdk.audio.usb.source.AudioSource;
import sdk.audio.usb.util.DeviceState;
import sdk.audio.usb.util.UsbDeviceMode;

/**
 * Finds the supported USB audio device, gets the user's permission for it and hands an AudioSource
 * for it to the listener. The permission answer comes back as a broadcast of ACTION_USB_PERMISSION,
 * on which BaseLocalService scans again.
 */
public class UsbAudioService {
    private static final String TAG = "UsbAudioService";
    public static final String ACTION_USB_PERMISSION = "ai.fenrinia.usb.device.USB_PERMISSION";
    public static final int ERROR_NO_DEVICES = 0;
    public static final int ERROR_DRIVER_INIT_FAIL = 1;

    private static UsbAudioService instance;
    private final Context context;
    private final UsbManager usbManager;
    private UsbEventListener eventListener;
    /**
     * Defaults to 2 until setDeviceType runs. It is read at attach time, so a change affects only
     * later attaches.
     */
    private int deviceType = 2;

    private UsbAudioService(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static synchronized UsbAudioService getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from retaining an activity or
            // receiver context.
            instance = new UsbAudioService(context.getApplicationContext());
        }
        return instance;
    }

    public void setEventListener(UsbEventListener listener) {
        eventListener = listener;
    }

    // 1 = VL630, 2 = VL632
    public void setDeviceType(int type) {
        deviceType = type;
        // Also written to DeviceState, so code that reads the type there sees the same value.
        DeviceState.deviceType = type;
    }

    public void scanDevices() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            if (!UsbDeviceMode.isComboDevice(vendorId, productId) && !UsbDeviceMode.isSingleDevice(vendorId, productId)) {
                // Unsupported devices are skipped. The loop ends at the first supported device, so
                // only one device is ever handled per scan.
                continue;
            }
            // Matching the stored current ids means this device already has a source, so a repeat
            // scan does not attach it twice.
            if (vendorId == UsbDeviceMode.currentVendorId && productId == UsbDeviceMode.currentProductId) {
                LogUtil.debug(TAG, "already attached " + device.getDeviceName());
            } else if (usbManager.hasPermission(device)) {
                attachDevice(device);
            } else {
                LogUtil.debug(TAG, "requestPermission " + device.getDeviceName());
                // Mutable and bound to this package: the system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                // After asking, the scan returns with nothing attached; attaching happens on a
                // later scan once permission is held.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
        LogUtil.debug(TAG, "no supported device");
        // ERROR_NO_DEVICES is reported only when no connected device is supported; a pending
        // permission request reports nothing.
        if (eventListener != null) eventListener.onDeviceError(ERROR_NO_DEVICES);
    }

    private void attachDevice(UsbDevice device) {
        AudioSource source;
        try {
            source = new AudioSource(device.getDeviceName(), deviceType,
                    UsbDeviceMode.isSingleDevice(device.getVendorId(), device.getProductId()));
        } catch (LinkageError e) {
            LogUtil.error(TAG, "driver not loaded: " + e);
            if (eventListener != null) eventListener.onDeviceError(ERROR_DRIVER_INIT_FAIL);
            return;
        }
        // The ids are stored only after the source exists; the next scanDevices and detachDevice
        // compare against them.
        UsbDeviceMode.currentVendorId = device.getVendorId();
        UsbDeviceMode.currentProductId = device.getProductId();
        UsbDeviceMode.currentDeviceType = deviceType;
        DeviceState.deviceName = device.getDeviceName();
        DeviceState.currentDevice = device.getDeviceName();
        DeviceState.controlDeviceId = device.getDeviceName();
        DeviceState.recordDeviceId = device.getDeviceName();
        LogUtil.debug(TAG, "attached " + device.getDeviceName());
        if (eventListener != null) eventListener.onDeviceAttached(source);
    }

    /**
     * A supported device was unplugged; when it is the one in use, its name is cleared before the
     * listener is told and the current ids go back to 0 after it.
     */
    public void detachDevice(UsbDevice device) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        // An unsupported device leaves all state alone, and the listener is not told.
        if (!UsbDeviceMode.isComboDevice(vendorId, productId) && !UsbDeviceMode.isSingleDevice(vendorId, productId)) {
            return;
        }
        // Only vendor and product ids are compared, so two identical devices count as the same
        // one.
        boolean current = vendorId == UsbDeviceMode.currentVendorId && productId == UsbDeviceMode.currentProductId;
        if (current) {
            DeviceState.currentDevice = null;
            DeviceState.controlDeviceId = null;
            DeviceState.recordDeviceId = null;
        }
        LogUtil.debug(TAG, "detached " + device.getDeviceName());
        // The listener hears every supported detach, even when the device was not the current one.
        if (eventListener != null) eventListener.onDeviceDetached();
        // the ids go only after the listener's teardown, whose stop still tells a combo device by them
        if (current) {
            UsbDeviceMode.currentVendorId = 0;
            UsbDeviceMode.currentProductId = 0;
            UsbDeviceMode.currentDeviceType = 0;
        }
    }
}
