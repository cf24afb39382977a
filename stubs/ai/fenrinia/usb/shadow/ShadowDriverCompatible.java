/*
 * Stand-in for the effect engine's native library (libfenrinia_nc_dispatch.so) behind
 * ai.fenrinia.usb.DriverCompatible: a Robolectric shadow. Every control(cmd, key, value) is kept in
 * order; "x_on"/"x_off" keys also set switch x, other cmd-1 keys are parameters, cmd 0 keeps the
 * noise-cancelling mode and its config. The offline engine keeps its parameters and hands each
 * buffer back unchanged.
 */
package ai.fenrinia.usb.shadow;

import ai.fenrinia.usb.DriverCompatible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(DriverCompatible.class)
public class ShadowDriverCompatible {
    // each call as {cmd, key, value}
    public static final List<String[]> controls = new ArrayList<>();
    // "rnn" -> true after control(1, "rnn_on", ..)
    public static final Map<String, Boolean> switches = new HashMap<>();
    // cmd-1 parameters, e.g. "pitch" -> "1.2"
    public static final Map<String, String> params = new HashMap<>();
    public static String ncMode, ncConfig;
    public static boolean noDeviceReady;
    public static float[] soundTouchValue, reverbValue;
    public static int[] eqBandValue;
    // no-device autotalent key -> value
    public static final Map<String, String> autoTalent = new HashMap<>();
    public static int processedBuffers;

    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        controls.clear();
        switches.clear();
        params.clear();
        ncMode = ncConfig = null;
        noDeviceReady = false;
        soundTouchValue = reverbValue = null;
        eqBandValue = null;
        autoTalent.clear();
        processedBuffers = 0;
    }

    @Implementation
    protected void control(int cmd, String key, String value) {
        controls.add(new String[]{String.valueOf(cmd), key, value});
        if (cmd == 0) {
            ncMode = key;
            ncConfig = value;
        } else if (key.endsWith("_on") || key.endsWith("_off")) {
            switches.put(key.substring(0, key.lastIndexOf('_')), key.endsWith("_on"));
        } else {
            params.put(key, value);
        }
    }

    @Implementation
    protected void noDeviceInit() {
        noDeviceReady = true;
    }

    @Implementation
    protected byte[] noDeviceProcess(byte[] data) {
        processedBuffers++;
        return data;
    }

    @Implementation
    protected void noDeviceSetSoundTouchValue(float[] value) {
        soundTouchValue = value.clone();
    }

    @Implementation
    protected void noDeviceSetEqBandValue(int[] value) {
        eqBandValue = value.clone();
    }

    @Implementation
    protected void noDeviceSetReverbValue(float[] value) {
        reverbValue = value.clone();
    }

    @Implementation
    protected void noDeviceSetAutoTalentValue(String key, String value) {
        autoTalent.put(key, value);
    }
}
