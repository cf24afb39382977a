/*
 * Stand-in for the VL630 device's native library (libusbaudio.so) behind ai.fenrinia.usb.UsbAudio:
 * a Robolectric shadow that acts as a plugged-in device. Setup succeeds, the NC type and volume are
 * kept, device facts are fixed stand-in values, and the I/O loop blocks until stop/close.
 */
package ai.fenrinia.usb.shadow;

import ai.fenrinia.usb.UsbAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbAudio.class)
public class ShadowUsbAudio {
    private static final Object lock = new Object();
    private static boolean streaming;

    public static String deviceName;
    public static boolean opened, started;
    public static int ncType;
    public static int volume = 16;

    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            streaming = false;
            lock.notifyAll();
        }
        deviceName = null;
        opened = started = false;
        ncType = 0;
        volume = 16;
    }

    @Implementation
    protected boolean setup(String name, int rate, int in, int out) {
        synchronized (lock) {
            deviceName = name;
            opened = true;
            streaming = true;
        }
        return true;
    }

    @Implementation
    protected void start() {
        started = true;
    }

    @Implementation
    protected void loop() {
        synchronized (lock) {
            while (streaming) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Implementation
    protected void stop() {
        synchronized (lock) {
            started = false;
            streaming = false;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void close() {
        stop();
        opened = false;
    }

    @Implementation
    protected void setNcType(int type) {
        ncType = type;
    }

    @Implementation
    protected int checkVolumeState() {
        return volume;
    }

    @Implementation
    protected String getSn() {
        return "VLA62403000001";
    }

    @Implementation
    protected String getDriverGitVersion() {
        return "3f9c2e1";
    }

    @Implementation
    protected byte[] checkFwVersion() {
        return new byte[]{0x20, 0x05};
    }

    @Implementation
    protected byte[] checkDriverVersion() {
        return new byte[]{1, 0, 0};
    }
}
