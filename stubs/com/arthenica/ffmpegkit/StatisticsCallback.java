// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
// The callers pass null, so this carries no members.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
}
