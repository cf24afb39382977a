/*
 * Declares Java entry points into the fenrinia_nc_dispatch native library. Every method is native,
 * so all processing and state live in that library and none in Java. Byte arrays go in and
 * processed byte arrays come back. The debug, no-device and noise-gate groups each have their own
 * init method alongside a process method.
 */
package ai.fenrinia.usb;

public class DriverCompatible {
    static {
        // Runs once, at class initialization. If the library cannot be loaded, initialization
        // fails and no method of this class can be used.
        System.loadLibrary("fenrinia_nc_dispatch");
    }
    public native void debugProductInit(String laucher0_20);
    public native byte[] debugProductProcess(byte[] data, int len, int hwBufferSize);
    public native void noDeviceInit();
    public native byte[] noDeviceProcess(byte[] data);
    public native void noDeviceSetSoundTouchValue(float[] value);
    public native void noDeviceSetAutoTalentValue(String key, String value);
    public native void noDeviceSetEqBandValue(int[] value);
    public native void noDeviceSetReverbValue(float[] value);
    public native void control(int cmd, String key, String value);

    public native byte[] slaveNoiseGate(byte[] data);
    public native void slaveInitNoiseGate();
    public native void testPhoneOpenFile(String wavfile);

    public native byte[] NoiseMaskWithTest(byte[] data);

    public native void setLowGain(float gain);
    public native void setMidGain(float gain);
    public native void setHighGain(float gain);
    public native void setICConfig(String key);
    public native byte[] getICConfig();
    public native byte[] getDefaultConfig();
}
