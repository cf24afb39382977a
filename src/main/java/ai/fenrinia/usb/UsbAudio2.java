/*
 * Exposes the usbaudio2 native library to Java. Instance methods cover a USB audio session (setup,
 * start, loop, stop, close), device controls such as mic, sidetone and speaker volume and mute,
 * background music, ducking and processing switches. Static methods drive an audio engine, player
 * and recorder and need no instance. Every method is native, so any state lives in the library.
 * The Java side adds only the lock on synchronized methods and several sets of int constants.
 */
package ai.fenrinia.usb;

public class UsbAudio2 {
    static {
        // Loaded once, when the class is initialized. A missing library makes initialization fail,
        // so neither the instance nor the static natives can be reached.
        System.loadLibrary("usbaudio2");
    }

    public static final int MODE_CUSTOM = 0;

    public native long getNcVersion();
    public native byte[] noiseMask(final byte[] data);
    public native String getSn();
    public native int excuteCmd(int cmd, int param);
    public native int getSelfHearStateNum();
    public native String getSnNoHid();
    public native int setMicMute(boolean mute);
    public native int getMicVolumeNoHid();
    public native int setSidetoneMute(boolean mute);
    public native int getSidetoneMuteNoHid();
    public native int SidetoneVolumeUp();
    public native int SidetoneVolumeDown();
    public native int getSidetoneVolumeNoHid();
    public native int speakerMute(boolean mute);
    public native int checkSpeakerState();
    public native int speakerUp();
    public native int speakerDown();
    public native int getSpeakerVolumeNoHid();
    public native int debugHid(int priority, int id);
    public native void downlinkDuplicateConfig(boolean down);
    public native void resetBackgroundMusic();
    public native void enableBackgroundMusic();
    public native void disableBackgroundMusic();
    public native void setBackgroundMusic(byte[] data);
    public native void setBackgroundMusicWithId(int id, byte[] data, int length);
    public native void setFakeMicInput(byte[] data);
    public native void setBackgroundMusicVolume(float volume);
    public native float getBackgroundMusicVolume();
    public native void enableBackgroundMusicLoop(boolean enable);
    public native boolean getBackgroundMusicLoop();
    public native void enableLoopbackAsBackgroundMusic(boolean enable);
    public native void enableMuteOneEarbackChannel(boolean enable);
    public native void enableAecForCrosstalk(boolean enable);
    public native void initDuck();
    public native void setEffectMusic(byte[] data);
    public native void enableSpeedupEar2Speaker(boolean enable);
    public native void enableReverberation(boolean enable);
    public native int enableClass0(boolean enable);
    public native int getSampleRate();
    public native int getRawFrameSize();
    public native void enableRawDataCallback(boolean enable);
    public native int getChannels();
    public native int getDownChannels();
    public native int getMode();
    public native void destroyDuck();
    public native void enableDuck(boolean enable);
    public native void enableTransform(boolean enable);
    public native void enableNewEq(boolean enable);
    public native void enableNc(boolean enable);
    public native void enableRecord(boolean enable);
    public native void enableRecordDownlink(boolean enable);
    public native void enableOutEp(boolean enable);
    public native int setDeviceEq(int band, int nGain);
    public native int getDeviceEq(int band);
    public native void enablePollingKeyButton(boolean enable);
    public native void setNcType(int nc_type);
    public native void init();
    public native void initAlog();
    public native void loop2();
    /**
     * setup and setupSingle take the same parameters. Both are synchronized, so they lock this
     * instance and cannot overlap start, stop or close on the same object.
     */
    public synchronized native boolean setup(final String device_name, final int sampleRate, final int inChannels, final int outChannels);
    public synchronized native boolean setupSingle(final String device_name, final int sampleRate, final int inChannels, final int outChannels);

    public synchronized native void start();

    public synchronized native void stop();

    /**
     * loop is not synchronized, so it does not hold the instance lock and can run while another
     * thread calls stop or close.
     */
    public native void loop();

    public synchronized native void close();

    public native byte[] checkFwVersion();

    public native byte[] checkDriverVersion();

    public native String getDriverGitVersion();

    public native void sendCommand(int command);

    public native int volumeUp();
    public native int volumeDown();
    public native int checkVolumeState();
    public native int checkSidetoneVolumeState();
    /**
     * Each of the three fractions has a setter and a matching float getter.
     */
    public native void setFinalVoiceFrac(float frac);
    public native void setHumanVoiceFrac(float frac);
    public native void setDownlinkVoiceFrac(float frac);
    public native float getDownlinkVoiceFrac();
    public native float getFinalVoiceFrac();
    public native float getHumanVoiceFrac();
    public native int resetToSingle();
    public native int resetToCombo();

    /**
     * Command codes numbered 1 to 20 with no gaps and no repeats; each names a volume, mute,
     * serial-number or reset action.
     */
    public static final int MIC_VOLUME_UP = 1;
    public static final int MIC_VOLUME_DONW = 2;
    public static final int MIC_VOLUME_STATE = 3;
    public static final int SPEAKER_VOLUME_UP = 4;
    public static final int SPEAKER_VOLUME_DOWN = 5;
    public static final int SPEAKER_VOLUME_STATE = 6;
    public static final int SPEAKER_MUTE_ENABLE = 7;
    public static final int SPEAKER_MUTE_DISABLE = 8;
    public static final int GET_SN = 9;
    public static final int RESET_TO_SINGLE = 10;
    public static final int RESET_TO_COMBO = 11;
    public static final int MIC_MUTE_ENABLE = 12;
    public static final int MIC_MUTE_DISABLE = 13;
    public static final int SIDETONE_MUTE_ENABLE = 14;
    public static final int SIDETONE_MUTE_DISABLE = 15;
    public static final int SIDETONE_VOLUME_UP = 16;
    public static final int SIDETONE_VOLUME_DOWN = 17;
    public static final int SIDETONE_VOLUME_STATE = 18;
    public static final int SPEAKER_SET_VOLUME = 19;
    public static final int MIC_SET_VOLUME = 20;

    /**
     * Seven codes, 0x01 to 0x07, one per name; each name joins an M-side and an F-side conversion
     * with __OR__.
     */
    public static final int M_TO_OLDMAN__OR__F_TO_YOUNGMAN1 = 0x01;
    public static final int M_TO_UNCLE__OR__F_TO_YOUNGMAN2 = 0x02;
    public static final int M_TO_WARCRAFT__OR__F_TO_MAN = 0x03;
    public static final int M_TO_YOUNGMAN1__OR__F_TO_KIDROBOT1 = 0x04;
    public static final int M_TO_YOUNGMAN2__OR__F_TO_KIDROBOT2 = 0x05;
    public static final int M_TO_YOUNGMAN3__OR__F_TO_KIDROBOT3 = 0x06;
    public static final int M_TO_DONALDDUCK__OR__F_TO_DONALDDUCK=0x07;

    /**
     * Enable flag is 1 and disable is 0.
     */
    public static final int EQ_ENABLE = 1;
    public static final int EQ_DISABLE = 0;

    /**
     * The DAC equalizer enable address 0x22 is followed by five band addresses, 0x23 to 0x27, in
     * rising frequency from 100 Hz to 6900 Hz.
     */
    public static final int EQ_DAC_ADDRESS_ENABLE = 0X22;
    public static final int EQ_DAC_ADDRESS_BAND1_100HZ = 0x23;
    public static final int EQ_DAC_ADDRESS_BAND2_300HZ = 0x24;
    public static final int EQ_DAC_ADDRESS_BAND3_875HZ = 0x25;
    public static final int EQ_DAC_ADDRESS_BAND4_2400HZ = 0x26;
    public static final int EQ_DAC_ADDRESS_BAND5_6900HZ = 0x27;

    /**
     * The ADC set has the same layout as the DAC set: enable at 0x5F and band n at 0x5F + n. For
     * example, band 3 (875 Hz) is 0x5F + 3 = 0x62.
     */
    public static final int EQ_ADC_ADDRESS_ENABLE = 0x5F;
    public static final int EQ_ADC_ADDRESS_BAND1_100HZ = 0x60;
    public static final int EQ_ADC_ADDRESS_BAND2_300HZ = 0x61;
    public static final int EQ_ADC_ADDRESS_BAND3_875HZ = 0x62;
    public static final int EQ_ADC_ADDRESS_BAND4_2400HZ = 0x63;
    public static final int EQ_ADC_ADDRESS_BAND5_6900HZ = 0x64;


    /**
     * Gain codes run from 0x00 for -12 dB to 0x18 for +12 dB in 1 dB steps, so code = dB + 12. For
     * +3 dB, 3 + 12 = 15 = 0x0F, and 0 dB is 0x0C. A double underscore in the name marks a
     * negative gain.
     */
    public static final int EQ__12DB=0x00;
    public static final int EQ__11DB=0x01;
    public static final int EQ__10DB=0x02;
    public static final int EQ__9DB=0x03;
    public static final int EQ__8DB=0x04;
    public static final int EQ__7DB=0x05;
    public static final int EQ__6DB=0x06;
    public static final int EQ__5DB=0x07;
    public static final int EQ__4DB=0x08;
    public static final int EQ__3DB=0x09;
    public static final int EQ__2DB=0x0A;
    public static final int EQ__1DB=0x0B;
    public static final int EQ_0DB=0x0C;
    public static final int EQ_1DB=0x0D;
    public static final int EQ_2DB=0x0E;
    public static final int EQ_3DB=0x0F;
    public static final int EQ_4DB=0x10;
    public static final int EQ_5DB=0x11;
    public static final int EQ_6DB=0x12;
    public static final int EQ_7DB=0x13;
    public static final int EQ_8DB=0x14;
    public static final int EQ_9DB=0x15;
    public static final int EQ_10DB=0x16;
    public static final int EQ_11DB=0x17;
    public static final int EQ_12DB=0x18;

    /**
     * The static natives from here on need no UsbAudio2 instance. They manage an engine plus a
     * buffer-queue player and a recorder, each with its own create and delete call.
     */
    public static native void createSLEngine(int sampleRate, int framesPerBuffer, long apkPath, float gain);

    public static native void deleteSLEngine();

    public static native boolean createSLBufferQueueAudioPlayer();
    public static native void deleteSLBufferQueueAudioPlayer();

    public static native boolean createAudioRecorder();
    public static native void deleteAudioRecorder();

    public static native void startPlay();
    public static native void stopPlay();
    public static native boolean configureEcho(int delayInMs, float decay);


}
