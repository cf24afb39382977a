/*
 * Static relay between driver callbacks and app listeners. Two static fields hold the current
 * listeners, and each set method replaces the previous one. Every on* method forwards only if its
 * listener is set, so events that arrive before registration, or after a listener is set to null,
 * are dropped. This state is process-wide and shared by all callers.
 */
package ai.fenrinia.usb;

import ai.fenrinia.usb.service.BaseLocalService;
import sdk.audio.usb.source.AudioSource;

/**
 * Entry points through which the USB driver hands its callbacks to the app: hardware keys, raw
 * and downlink frames go to the service's listener; music requests and errors go to the listener
 * of the open AudioSource.
 */
public class AudioPlayBack {
    private static BaseLocalService.UsbAudioListener serviceListener;
    private static AudioSource.Listener sourceListener;

    public static void setBaseLocalServiceICallBackListener(BaseLocalService.UsbAudioListener listener) {
        serviceListener = listener;
    }

    public static void setAudioSourceListener(AudioSource.Listener listener) {
        sourceListener = listener;
    }

    // 1 down, 2 up, 3 confirm, 4 bgm, 5 changing, 6 volume, 7 mix; 0 = release
    public static void onKeyCode(int keyCode) {
        if (serviceListener != null) serviceListener.onStatusChanged(keyCode);
    }

    /**
     * The frame array is handed on as is; no copy is made here.
     */
    public static void onRawData(byte[] data) {
        if (serviceListener != null) serviceListener.onAudioFrame(data);
    }

    public static void onDownlinkRecord(byte[] data, int size) {
        if (serviceListener != null) serviceListener.onAudioFrameSized(data, size);
    }

    // The device wants the next background-music chunk for slot 1 or 2
    public static void onMusicRequest(int slot) {
        if (sourceListener != null) sourceListener.onMessage(slot);
    }

    /**
     * Errors go to the source listener, not the service listener, so they are lost while no
     * AudioSource listener is set.
     */
    public static void onError(int error) {
        if (sourceListener != null) sourceListener.onError(error);
    }
}
