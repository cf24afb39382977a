// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public boolean isValueSuccess() {
        return value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
