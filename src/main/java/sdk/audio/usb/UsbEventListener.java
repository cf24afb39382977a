/*
 * Declares the callbacks a USB audio service sends when a device is attached, is detached or
 * cannot be started.
 */
package sdk.audio.usb;

import sdk.audio.usb.source.AudioSource;

/**
 * Events of UsbAudioService.
 */
public interface UsbEventListener {

    void onDeviceAttached(AudioSource source);

    void onDeviceDetached();

    /**
     * 0 = no supported device, 1 = the driver could not be set up.
     */
    void onDeviceError(int errNo);
}
