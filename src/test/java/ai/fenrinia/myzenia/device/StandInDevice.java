/*
 * Drives USB attach and detach for tests. It builds a UsbDevice with the app's vendor id and a
 * chosen product id, registers it with Robolectric's UsbManager shadow with permission granted,
 * and sends the matching system broadcast. The main looper is then run, so the app's receivers
 * have acted before the call returns. reset() must run before the app starts in each test: it
 * clears process-wide singletons and shadow state that would otherwise carry over from the
 * previous test.
 */
package ai.fenrinia.myzenia.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.usb.shadow.ShadowDriverCompatible;
import ai.fenrinia.usb.shadow.ShadowOboeNativeMethods;
import ai.fenrinia.usb.shadow.ShadowUsbAudio;
import ai.fenrinia.usb.shadow.ShadowUsbAudio2;
import sdk.audio.usb.UsbAudioService;
import sdk.audio.usb.util.UsbDeviceMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plugs the stand-in VL632 device (supported ids, permission granted) into Robolectric's UsbManager
 * and unplugs it, with the system's ATTACHED/DETACHED broadcasts.
 */
public final class StandInDevice {

    /**
     * Call before the app starts in each test: Robolectric makes a new Application per test (the USB
     * service singleton must be built on it) and calls no @Resetter of shadows named in shadows=.
     */
    public static void reset() {
        // LocalBroadcastManager keeps one instance per process: drop the last test's receivers with it,
        // and hand MyApp, which kept the old one, the new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // MyApp still holds the previous instance. Without this line, its local broadcasts would
        // go to a manager that no current receiver is registered with.
        MyApp.getInstance().localBroadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Setting the field to null forces UsbAudioService to build its singleton again, on this
        // test's Application.
        ReflectionHelpers.setStaticField(UsbAudioService.class, "instance", null);
        // The current vendor and product ids are zeroed so that a device attached in an earlier
        // test is not carried over.
        UsbDeviceMode.currentVendorId = 0;
        UsbDeviceMode.currentProductId = 0;
        ShadowUsbAudio2.reset();
        ShadowUsbAudio.reset();
        ShadowDriverCompatible.reset();
        ShadowOboeNativeMethods.reset();
    }

    public static UsbDevice attach() {
        // Attaches a device with the PRODUCT_ID_COMBO product id.
        return attach(UsbDeviceMode.PRODUCT_ID_COMBO);
    }

    public static UsbDevice attach(int productId) {
        // The serial reader below returns the same ShadowUsbAudio2.SN that is passed to the
        // builder, so a serial read through the reader matches the builder's value.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", UsbDeviceMode.VENDOR_ID, productId,
                0, 0, 0, "Fenrinia", "VL632", "1.0", new UsbConfiguration[0], ShadowUsbAudio2.SN,
                true, true, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return ShadowUsbAudio2.SN;
                    }
                });
        // Passing true marks the app as holding permission for this device, so permission checks
        // pass without any request.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return device;
    }

    public static void detach(UsbDevice device) {
        // The device is removed before the broadcast, so a receiver that queries UsbManager
        // already sees it gone.
        shadowOf(usbManager()).removeUsbDevice(device);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void send(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // sendBroadcast only queues delivery on the main looper. Idling the looper runs the
        // receivers before attach or detach returns.
        ShadowLooper.idleMainLooper();
    }
}
