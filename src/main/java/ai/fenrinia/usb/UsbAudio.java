/*
 * Binds a USB audio session to the usbaudio native library: setup with a device name, rate and
 * channel counts, then start, loop, stop and close, plus version, serial and volume calls.
 */
package ai.fenrinia.usb;

public class UsbAudio {
    static {
        System.loadLibrary("usbaudio");
    }

    public native void setNcType(int nc_type);
    public synchronized native boolean setup(final String device_name,
                                             final int sampleRate, final int inChannels, final int outChannels);
    public synchronized native void start();
    public synchronized native void stop();
    /**
     * Not synchronized, so loop runs without the instance lock that setup, start, stop and close
     * take.
     */
    public native void loop();
    public synchronized native void close();
    public native byte[] checkFwVersion();
    public native byte[] checkDriverVersion();
    public native String getSn();
    public native String getDriverGitVersion();
    public native int volumeUp();
    public native int volumeDown();
    public native int checkVolumeState();
}
