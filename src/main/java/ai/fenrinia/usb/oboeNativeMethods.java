/*
 * Static native calls into the oboeNativeMethods library, loaded on class initialization, to
 * create audio, toggle an effect and set or query the audio API.
 */
package ai.fenrinia.usb;

public class oboeNativeMethods {
    static {
        System.loadLibrary("oboeNativeMethods");
    }

    public static native boolean create();
    public static native boolean setEffectOn(boolean isOn);
    public static native boolean setAPI(int audioApi);
    public static native boolean isAAudioSupported();
    public static native void getSampleRate(int sampleRate);

}
