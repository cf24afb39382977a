// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
package com.arthenica.ffmpegkit;

import java.util.EnumSet;
import java.util.Set;

public class FFmpegKitConfig {
    private static volatile Level logLevel = Level.AV_LOG_INFO;
    /**
     * Signals the app asked ffmpeg to leave alone. The machine's ffmpeg executable installs its own signal
     * handlers, so this stand-in only records the request.
     */
    private static final Set<Signal> ignoredSignals = EnumSet.noneOf(Signal.class);

    public static synchronized void ignoreSignal(Signal signal) {
        ignoredSignals.add(signal);
    }

    /** Level of the messages ffmpeg prints (its -loglevel) from the next command on. */
    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    public static Level getLogLevel() {
        return logLevel;
    }
}
