/*
 * Holds one process-wide DriverCompatible and forwards every call to it unchanged. control()
 * drives the effects of a connected device. The noDevice methods run the same kind of effect chain
 * without a device: initialise it, set its parameters, then pass byte buffers through
 * noDeviceProcess.
 */
package sdk.audio.usb.util;

import ai.fenrinia.usb.DriverCompatible;

/**
 * One DriverCompatible for the whole app: live control of the device's effects and the no-device
 * (offline) effect chain.
 */
public class AudioEngine {
    private static AudioEngine instance;
    /**
     * Created together with the singleton, so the effect state persists for as long as the process
     * lives.
     */
    private final DriverCompatible driver = new DriverCompatible();

    /**
     * The method is synchronized, so two threads calling it for the first time still get the same
     * instance.
     */
    public static synchronized AudioEngine getInstance() {
        if (instance == null) {
            instance = new AudioEngine();
        }
        return instance;
    }

    /**
     * cmd 0 sets the noise-cancelling mode (key) with its JSON config (value); cmd 1 sets a switch
     * ("rnn_on", "reverb_off", ...) or a parameter ("pitch", "band-60", ...).
     */
    public void control(int cmd, String key, String value) {
        driver.control(cmd, key, value);
    }

    public void noDeviceInit() {
        driver.noDeviceInit();
    }

    public byte[] noDeviceProcess(byte[] data) {
        return driver.noDeviceProcess(data);
    }

    public void noDeviceSetSoundTouchValue(float[] value) {
        driver.noDeviceSetSoundTouchValue(value);
    }

    public void noDeviceSetEqBandValue(int[] value) {
        driver.noDeviceSetEqBandValue(value);
    }

    public void noDeviceSetReverbValue(float[] value) {
        driver.noDeviceSetReverbValue(value);
    }

    public void noDeviceSetAutoTalentValue(String key, String value) {
        driver.noDeviceSetAutoTalentValue(key, value);
    }
}
