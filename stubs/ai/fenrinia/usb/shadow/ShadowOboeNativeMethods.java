/*
 * Stand-in for the phone ear-back library (liboboeNativeMethods.so) behind
 * ai.fenrinia.usb.oboeNativeMethods: a Robolectric shadow. The engine is created, AAudio is
 * supported, and the API, sample rate and effect (mic-to-output passthrough) state are kept.
 */
package ai.fenrinia.usb.shadow;

import ai.fenrinia.usb.oboeNativeMethods;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(oboeNativeMethods.class)
public class ShadowOboeNativeMethods {
    public static boolean created, effectOn;
    // 0 = AAudio, 1 = OpenSL ES
    public static int api;
    // kHz
    public static int sampleRate;

    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        created = effectOn = false;
        api = 0;
        sampleRate = 0;
    }

    @Implementation
    protected static boolean create() {
        created = true;
        return true;
    }

    @Implementation
    protected static boolean isAAudioSupported() {
        return true;
    }

    @Implementation
    protected static boolean setAPI(int audioApi) {
        api = audioApi;
        return created;
    }

    @Implementation
    protected static boolean setEffectOn(boolean isOn) {
        effectOn = isOn && created;
        return effectOn == isOn;
    }

    @Implementation
    protected static void getSampleRate(int rate) {
        sampleRate = rate;
    }
}
