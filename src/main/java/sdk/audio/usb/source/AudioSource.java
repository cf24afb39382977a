/*
 * Wraps one USB device's native driver behind a single API, choosing UsbAudio or UsbAudio2 once in
 * the constructor; every instance method then branches on which of the two fields is set. The
 * expected order is setCallback, open (device setup plus a background I/O loop), prepare, then
 * stop or close, and finally destroy. The listener is registered statically on AudioPlayBack
 * during open and cleared in close, so only one source can receive driver callbacks at a time. The
 * OpenSL ES methods are static driver calls and share only the echo delay and decay fields with
 * the rest of the class.
 */
package sdk.audio.usb.source;

import ai.fenrinia.usb.AudioPlayBack;
import ai.fenrinia.usb.UsbAudio;
import ai.fenrinia.usb.UsbAudio2;

/**
 * The audio stream of one USB device, driven by its native driver: UsbAudio2 for the VL632 family,
 * UsbAudio for VL630 (which has no mixing, music or volume functions; those calls do nothing there).
 * The phone-side OpenSL ES stream (configureStream ... closeStreams) uses UsbAudio2's static engine.
 */
public class AudioSource {
    /**
     * Passed unchanged to every setup call: 48000 Hz, one capture channel, two playback channels.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int IN_CHANNELS = 1;
    private static final int OUT_CHANNELS = 2;

    private final String deviceName;
    /**
     * Chooses setupSingle with loop2 over setup with loop, and only on the UsbAudio2 path.
     */
    private final boolean single;
    /**
     * Exactly one of audio2 and audio is non-null from construction on; each method relies on this
     * to take its branch.
     */
    private UsbAudio2 audio2;
    private UsbAudio audio;
    private Listener listener;
    /**
     * True only after a setup call has succeeded, and reset by close; destroy reads it to avoid
     * closing twice.
     */
    private boolean opened;
    /**
     * Ensures initDuck runs once before the first enableDuck, and that destroyDuck runs only after
     * initDuck has run.
     */
    private boolean duckReady;
    /**
     * Written by configureStream and read by startPlayer; if startPlayer runs first, it passes the
     * defaults 0 and 0f.
     */
    private long echoDelayMs;
    private float echoDecay;

    /**
     * Loads the driver of the family (1 = VL630, else VL632); a driver that can't load throws
     * LinkageError here.
     */
    public AudioSource(String deviceName, int deviceType, boolean single) {
        this.deviceName = deviceName;
        this.single = single;
        if (1 == deviceType) {
            audio = new UsbAudio();
        } else {
            audio2 = new UsbAudio2();
        }
    }

    /**
     * Callbacks the driver sends through AudioPlayBack while the source is open.
     */
    public interface Listener {
        void onFrameIn(byte[] data);

        void onFrameOut(byte[] data);

        void onFrame(byte[] data);

        void onFrameSized(byte[] data, int dataSize);

        void onStatus(int status);

        void onError(int error);

        // The device asks for the next background-music chunk for slot (1 or 2)
        void onMessage(int slot);
    }

    /**
     * Takes effect only at the next open, because open is what hands the current listener to
     * AudioPlayBack.
     */
    public void setCallback(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the device up and runs the driver's I/O loop on its own thread until stop() or close().
     */
    public void open() {
        if (audio2 != null) {
            opened = single ? audio2.setupSingle(deviceName, SAMPLE_RATE, IN_CHANNELS, OUT_CHANNELS)
                    : audio2.setup(deviceName, SAMPLE_RATE, IN_CHANNELS, OUT_CHANNELS);
        } else {
            opened = audio.setup(deviceName, SAMPLE_RATE, IN_CHANNELS, OUT_CHANNELS);
        }
        // After a failed setup, no listener is registered and no loop thread starts; callers check
        // isOpened.
        if (!opened) {
            return;
        }
        // A static registration, so opening a second source replaces the first one's listener.
        AudioPlayBack.setAudioSourceListener(listener);
        // The driver loop blocks, so it runs on its own thread; the thread is not joined and ends
        // when the loop call returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (audio2 == null) {
                    audio.loop();
                } else if (single) {
                    audio2.loop2();
                } else {
                    audio2.loop();
                }
            }
        }, "UsbAudioLoop").start();
    }

    public boolean isOpened() {
        return opened;
    }

    public void prepare() {
        if (audio2 != null) {
            // On the UsbAudio2 path, init runs before start on every prepare call.
            audio2.init();
            audio2.start();
        } else {
            audio.start();
        }
    }

    public void stop() {
        if (audio2 != null) {
            audio2.stop();
        } else {
            audio.stop();
        }
    }

    public void close() {
        if (audio2 != null) {
            audio2.close();
        } else {
            audio.close();
        }
        // Clearing the flag here is what makes a later destroy skip close.
        opened = false;
        AudioPlayBack.setAudioSourceListener(null);
    }

    public void destroy() {
        if (opened) {
            close();
        }
        // duckReady can only be true when audio2 is non-null, because only the audio2 branch of
        // setDuckEnabled sets it.
        if (duckReady) {
            audio2.destroyDuck();
            duckReady = false;
        }
        // A later open without a new setCallback would register null with AudioPlayBack.
        listener = null;
    }

    public void setReverbEnabled(boolean enabled) {
        if (audio2 != null) audio2.enableReverberation(enabled);
    }

    public void setSpeedupEnabled(boolean enabled) {
        if (audio2 != null) audio2.enableSpeedupEar2Speaker(enabled);
    }

    public void setSpeedupEar2Speaker(boolean enabled) {
        if (audio2 != null) audio2.enableSpeedupEar2Speaker(enabled);
    }

    public void setSoundTouchEnabled(boolean enabled) {
        if (audio2 != null) audio2.enableTransform(enabled);
    }

    public void setDuckEnabled(boolean enabled) {
        if (audio2 != null) {
            // The first call initialises the duck; later calls only switch it on or off.
            if (!duckReady) {
                audio2.initDuck();
                duckReady = true;
            }
            audio2.enableDuck(enabled);
        }
    }

    public void setNcActive(boolean active) {
        if (audio2 != null) audio2.enableNc(active);
    }

    // NC type 1 = on, 0 = off
    public void setNcEnabled(boolean enabled) {
        if (audio2 != null) {
            // Unlike most switches, this one reaches both drivers, with 1 for enabled and 0 for
            // disabled.
            audio2.setNcType(enabled ? 1 : 0);
        } else {
            audio.setNcType(enabled ? 1 : 0);
        }
    }

    public void setStreamEnabled(boolean enabled) {
        if (audio2 != null) audio2.enableOutEp(enabled);
    }

    public void setDownlinkDuplicate(boolean enabled) {
        if (audio2 != null) audio2.downlinkDuplicateConfig(enabled);
    }

    // Ear-back through the device's sidetone
    public void setMonitorEnabled(boolean enabled) {
        // The flag is inverted: enabling the monitor unmutes the sidetone.
        if (audio2 != null) audio2.setSidetoneMute(!enabled);
    }

    // Hardware keys are reported (AudioPlayBack.onKeyCode) only while polling is on
    public void setKeyPollingEnabled(boolean enabled) {
        if (audio2 != null) audio2.enablePollingKeyButton(enabled);
    }

    public void setRawEnabled(boolean enabled) {
        if (audio2 != null) audio2.enableRawDataCallback(enabled);
    }

    // false drops the music queued in the device
    public void setBackgroundMusicPlaying(boolean playing) {
        if (audio2 == null) {
            return;
        }
        if (playing) {
            audio2.enableBackgroundMusic();
        } else {
            audio2.resetBackgroundMusic();
        }
    }

    public void enableBackgroundMusic() {
        if (audio2 != null) audio2.enableBackgroundMusic();
    }

    public void disableBackgroundMusic() {
        if (audio2 != null) audio2.disableBackgroundMusic();
    }

    /**
     * One chunk of headerless PCM into music slot 1 or 2.
     */
    public void sendAudioData(int slot, byte[] data, int len) {
        // slot takes the same 1 or 2 that Listener.onMessage reports when the device asks for more
        // music.
        if (audio2 != null) audio2.setBackgroundMusicWithId(slot, data, len);
    }

    public void setEffectMusic(byte[] data) {
        if (audio2 != null) audio2.setEffectMusic(data);
    }

    // The phone's own playback (loopback) becomes the background music
    public void setLoopbackAsBackgroundMusic(boolean enabled) {
        if (audio2 != null) audio2.enableLoopbackAsBackgroundMusic(enabled);
    }

    public void setBackgroundMusicVolume(float volume) {
        if (audio2 != null) audio2.setBackgroundMusicVolume(volume);
    }

    public void setHumanVoiceFrac(float frac) {
        if (audio2 != null) audio2.setHumanVoiceFrac(frac);
    }

    public void setFinalVoiceFrac(float frac) {
        if (audio2 != null) audio2.setFinalVoiceFrac(frac);
    }

    /**
     * A UsbAudio2 command code (MIC_VOLUME_UP = 1 ... MIC_SET_VOLUME = 20).
     */
    public void sendCommand(int command) {
        if (audio2 != null) audio2.sendCommand(command);
    }

    public int getMicVolume() {
        // The UsbAudio driver has no such reading, so this returns 0 on that path.
        return audio2 != null ? audio2.getMicVolumeNoHid() : 0;
    }

    public int getSidetoneVolume() {
        return audio2 != null ? audio2.getSidetoneVolumeNoHid() : 0;
    }

    public int getSpeakerVolume() {
        // On the UsbAudio path the value comes from checkVolumeState instead.
        return audio2 != null ? audio2.getSpeakerVolumeNoHid() : audio.checkVolumeState();
    }

    public String getSn() {
        return audio2 != null ? audio2.getSn() : audio.getSn();
    }

    public String getSn2() {
        // UsbAudio2 reads the serial without HID here; UsbAudio falls back to the same getSn as
        // getSn().
        return audio2 != null ? audio2.getSnNoHid() : audio.getSn();
    }

    public long getNcVersion() {
        return audio2 != null ? audio2.getNcVersion() : 0L;
    }

    public String getDriverGitVersion() {
        return audio2 != null ? audio2.getDriverGitVersion() : audio.getDriverGitVersion();
    }

    public String getDriverName() {
        // The name depends only on which driver was loaded, not on anything read from the device.
        return audio2 != null ? "VL632" : "VL630";
    }

    public byte[] getFwBytes() {
        return audio2 != null ? audio2.checkFwVersion() : audio.checkFwVersion();
    }

    /**
     * Firmware family byte, e.g. 0x22 for firmware bytes {0x22, 0x10}.
     */
    public int checkFwVersion() {
        byte[] bytes = getFwBytes();
        // The mask keeps the byte unsigned: {(byte) 0xA1} gives 161, not -95. A null or empty
        // array gives 0.
        return bytes == null || bytes.length == 0 ? 0 : bytes[0] & 0xFF;
    }

    public int checkDriverVersion() {
        // Only the first byte is used, so {3, 4} gives 3; a null or empty array gives 0.
        byte[] bytes = audio2 != null ? audio2.checkDriverVersion() : audio.checkDriverVersion();
        return bytes == null || bytes.length == 0 ? 0 : bytes[0] & 0xFF;
    }

    /**
     * Driver version bytes joined with dots, e.g. "1.2.0".
     */
    public String getDriverVersion() {
        byte[] bytes = audio2 != null ? audio2.checkDriverVersion() : audio.checkDriverVersion();
        StringBuilder builder = new StringBuilder();
        // A null array ends the loop at once and yields ""; a byte 0xC8 is written as "200".
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            builder.append(i == 0 ? "" : ".").append(bytes[i] & 0xFF);
        }
        return builder.toString();
    }

    // kHz
    public int getSampleRate() {
        // The UsbAudio path derives the value from the constant: 48000 / 1000 = 48.
        return audio2 != null ? audio2.getSampleRate() : SAMPLE_RATE / 1000;
    }

    public int getSampleRateKhz() {
        return getSampleRate();
    }

    public int getChannelCount() {
        // The UsbAudio path reports IN_CHANNELS, that is 1.
        return audio2 != null ? audio2.getChannels() : IN_CHANNELS;
    }

    /**
     * Creates the phone-side OpenSL ES engine; delayMs and decay are kept for the echo (ear-back)
     * that startPlayer configures.
     */
    public void configureStream(int sampleRate, int framesPerBuffer, long delayMs, float decay) {
        echoDelayMs = delayMs;
        echoDecay = decay;
        // The engine is static in UsbAudio2, so it is shared by every AudioSource instance.
        UsbAudio2.createSLEngine(sampleRate, framesPerBuffer, delayMs, decay);
    }

    public boolean isPlayerReady() {
        return UsbAudio2.createSLBufferQueueAudioPlayer();
    }

    public boolean isRecorderReady() {
        return UsbAudio2.createAudioRecorder();
    }

    public void startPlayer() {
        // The delay is narrowed from long to int for the driver call.
        UsbAudio2.configureEcho((int) echoDelayMs, echoDecay);
    }

    public void startCapture() {
        UsbAudio2.startPlay();
    }

    public void stopCapture() {
        UsbAudio2.stopPlay();
    }

    public void stopRecorder() {
        UsbAudio2.deleteAudioRecorder();
    }

    public void closeStreams() {
        // The player is deleted before the engine it was created from.
        UsbAudio2.deleteSLBufferQueueAudioPlayer();
        UsbAudio2.deleteSLEngine();
    }
}
