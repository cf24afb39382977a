/*
 * Stand-in for the VL632 device's native library (libusbaudio2.so) behind ai.fenrinia.usb.UsbAudio2:
 * a Robolectric shadow that acts as a plugged-in device. Setup succeeds, switches, levels, commands and
 * music data are kept (static, one device) for reading back, volumes follow the volume commands, the
 * I/O loop blocks until stop/close, and a run can feed the driver's callbacks (keys, music requests,
 * errors) through the static methods at the end.
 */
package ai.fenrinia.usb.shadow;

import ai.fenrinia.usb.AudioPlayBack;
import ai.fenrinia.usb.UsbAudio2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbAudio2.class)
public class ShadowUsbAudio2 {
    public static final String SN = "VLA82403000001";
    public static final byte[] FW_VERSION = {0x22, 0x10};
    public static final byte[] DRIVER_VERSION = {1, 2, 0};

    private static final Object lock = new Object();
    private static boolean streaming;

    // serial the device reports (a run may set another before the device opens)
    public static String sn = SN;
    public static String deviceName;
    public static boolean opened, started, single;
    public static int sampleRate, inChannels, outChannels, ncType;
    public static int micVolume = 16, speakerVolume = 16, sidetoneVolume = 8;
    // native name -> last value, e.g. "enableReverberation" -> false, "setSidetoneMute" -> true
    public static final Map<String, Boolean> switches = new HashMap<>();
    // "setBackgroundMusicVolume", "setHumanVoiceFrac", "setFinalVoiceFrac"
    public static final Map<String, Float> levels = new HashMap<>();
    public static final List<Integer> commands = new ArrayList<>();
    // music slot (1, 2) -> last chunk sent
    public static final Map<Integer, byte[]> musicSlots = new HashMap<>();
    public static byte[] effectMusic;
    // phone-side OpenSL ES engine
    public static boolean slEngine, slPlayer, slRecorder, slPlaying;
    public static int echoDelayMs;

    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            streaming = false;
            lock.notifyAll();
        }
        sn = SN;
        deviceName = null;
        opened = started = single = false;
        sampleRate = inChannels = outChannels = ncType = 0;
        micVolume = 16;
        speakerVolume = 16;
        sidetoneVolume = 8;
        switches.clear();
        levels.clear();
        commands.clear();
        musicSlots.clear();
        effectMusic = null;
        slEngine = slPlayer = slRecorder = slPlaying = false;
        echoDelayMs = 0;
    }

    // ---- device I/O

    @Implementation
    protected boolean setup(String name, int rate, int in, int out) {
        synchronized (lock) {
            deviceName = name;
            sampleRate = rate;
            inChannels = in;
            outChannels = out;
            opened = true;
            streaming = true;
        }
        return true;
    }

    @Implementation
    protected boolean setupSingle(String name, int rate, int in, int out) {
        single = true;
        return setup(name, rate, in, out);
    }

    @Implementation
    protected void init() {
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
    protected void loop2() {
        loop();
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

    // ---- switches

    @Implementation
    protected void enableReverberation(boolean enable) {
        switches.put("enableReverberation", enable);
    }

    @Implementation
    protected void enableSpeedupEar2Speaker(boolean enable) {
        switches.put("enableSpeedupEar2Speaker", enable);
    }

    @Implementation
    protected void enableTransform(boolean enable) {
        switches.put("enableTransform", enable);
    }

    @Implementation
    protected void initDuck() {
        switches.put("initDuck", true);
    }

    @Implementation
    protected void destroyDuck() {
        switches.put("initDuck", false);
    }

    @Implementation
    protected void enableDuck(boolean enable) {
        switches.put("enableDuck", enable);
    }

    @Implementation
    protected void enableNc(boolean enable) {
        switches.put("enableNc", enable);
    }

    @Implementation
    protected void setNcType(int type) {
        ncType = type;
    }

    @Implementation
    protected void enableOutEp(boolean enable) {
        switches.put("enableOutEp", enable);
    }

    @Implementation
    protected void downlinkDuplicateConfig(boolean down) {
        switches.put("downlinkDuplicateConfig", down);
    }

    @Implementation
    protected int setSidetoneMute(boolean mute) {
        switches.put("setSidetoneMute", mute);
        return 0;
    }

    @Implementation
    protected void enableRawDataCallback(boolean enable) {
        switches.put("enableRawDataCallback", enable);
    }

    @Implementation
    protected void enablePollingKeyButton(boolean enable) {
        switches.put("enablePollingKeyButton", enable);
    }

    @Implementation
    protected void enableLoopbackAsBackgroundMusic(boolean enable) {
        switches.put("enableLoopbackAsBackgroundMusic", enable);
    }

    // ---- background music and effects

    @Implementation
    protected void enableBackgroundMusic() {
        switches.put("backgroundMusic", true);
    }

    @Implementation
    protected void disableBackgroundMusic() {
        switches.put("backgroundMusic", false);
    }

    @Implementation
    protected void resetBackgroundMusic() {
        musicSlots.clear();
    }

    @Implementation
    protected void setBackgroundMusicWithId(int id, byte[] data, int length) {
        musicSlots.put(id, Arrays.copyOf(data, length));
    }

    @Implementation
    protected void setEffectMusic(byte[] data) {
        effectMusic = data;
    }

    @Implementation
    protected void setBackgroundMusicVolume(float volume) {
        levels.put("setBackgroundMusicVolume", volume);
    }

    @Implementation
    protected void setHumanVoiceFrac(float frac) {
        levels.put("setHumanVoiceFrac", frac);
    }

    @Implementation
    protected void setFinalVoiceFrac(float frac) {
        levels.put("setFinalVoiceFrac", frac);
    }

    // ---- commands and volumes (codes as UsbAudio2.MIC_VOLUME_UP ...)

    @Implementation
    protected void sendCommand(int command) {
        commands.add(command);
        switch (command) {
            case UsbAudio2.MIC_VOLUME_UP: micVolume++; break;
            case UsbAudio2.MIC_VOLUME_DONW: micVolume--; break;
            case UsbAudio2.SPEAKER_VOLUME_UP: speakerVolume++; break;
            case UsbAudio2.SPEAKER_VOLUME_DOWN: speakerVolume--; break;
            case UsbAudio2.SIDETONE_VOLUME_UP: sidetoneVolume++; break;
            case UsbAudio2.SIDETONE_VOLUME_DOWN: sidetoneVolume--; break;
            case UsbAudio2.SIDETONE_MUTE_ENABLE: switches.put("setSidetoneMute", true); break;
            case UsbAudio2.SIDETONE_MUTE_DISABLE: switches.put("setSidetoneMute", false); break;
            default: break;
        }
    }

    @Implementation
    protected int getMicVolumeNoHid() {
        return micVolume;
    }

    @Implementation
    protected int getSpeakerVolumeNoHid() {
        return speakerVolume;
    }

    @Implementation
    protected int getSidetoneVolumeNoHid() {
        return sidetoneVolume;
    }

    // ---- device facts

    @Implementation
    protected String getSn() {
        return sn;
    }

    @Implementation
    protected String getSnNoHid() {
        return sn;
    }

    @Implementation
    protected long getNcVersion() {
        return 20240301L;
    }

    @Implementation
    protected String getDriverGitVersion() {
        return "3f9c2e1";
    }

    @Implementation
    protected byte[] checkFwVersion() {
        return FW_VERSION.clone();
    }

    @Implementation
    protected byte[] checkDriverVersion() {
        return DRIVER_VERSION.clone();
    }

    // kHz
    @Implementation
    protected int getSampleRate() {
        return sampleRate / 1000;
    }

    @Implementation
    protected int getChannels() {
        return inChannels;
    }

    // ---- phone-side OpenSL ES engine

    @Implementation
    protected static void createSLEngine(int rate, int framesPerBuffer, long delayMs, float decay) {
        slEngine = true;
    }

    @Implementation
    protected static boolean createSLBufferQueueAudioPlayer() {
        slPlayer = slEngine;
        return slPlayer;
    }

    @Implementation
    protected static boolean createAudioRecorder() {
        slRecorder = slEngine;
        return slRecorder;
    }

    @Implementation
    protected static boolean configureEcho(int delayInMs, float decay) {
        echoDelayMs = delayInMs;
        return slPlayer;
    }

    @Implementation
    protected static void startPlay() {
        slPlaying = slPlayer && slRecorder;
    }

    @Implementation
    protected static void stopPlay() {
        slPlaying = false;
    }

    @Implementation
    protected static void deleteAudioRecorder() {
        slRecorder = false;
    }

    @Implementation
    protected static void deleteSLBufferQueueAudioPlayer() {
        slPlayer = false;
    }

    @Implementation
    protected static void deleteSLEngine() {
        slEngine = false;
    }

    // ---- what the device sends, fed in by a run or test

    // A short press of a hardware key (1 down, 2 up, 3 confirm, 4 bgm, 5 changing, 6 volume, 7 mix) and its
    // release, reported while key polling is on
    public static void pressKey(int keyCode) {
        if (Boolean.TRUE.equals(switches.get("enablePollingKeyButton"))) {
            AudioPlayBack.onKeyCode(keyCode);
            AudioPlayBack.onKeyCode(0);
        }
    }

    // The device has played slot 1 or 2 and wants the next background-music chunk there
    public static void requestNextChunk(int slot) {
        AudioPlayBack.onMusicRequest(slot);
    }

    public static void reportError(int error) {
        AudioPlayBack.onError(error);
    }
}
