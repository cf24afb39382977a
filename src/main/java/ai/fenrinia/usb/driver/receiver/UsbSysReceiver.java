/*
 * Reacts to USB attach and detach broadcasts by calling the UsbAudioService singleton. On attach
 * it rescans all connected devices rather than using the broadcast's device; on detach it passes
 * the device from EXTRA_DEVICE.
 */
package ai.fenrinia.usb.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import sdk.audio.usb.UsbAudioService;

/**
 * USB plug and unplug: a new device starts a scan, a removed one is reported by UsbAudioService.
 */
public class UsbSysReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbAudioService.getInstance(context).scanDevices();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // The detach path needs the specific device, because only it tells whether the
            // unplugged device was the one in use.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            UsbAudioService.getInstance(context).detachDevice(device);
        }
    }
}
