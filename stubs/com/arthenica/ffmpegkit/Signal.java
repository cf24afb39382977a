// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
package com.arthenica.ffmpegkit;

public enum Signal {
    SIGXCPU
}
