// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
// The callers pass null; ffmpeg's output goes to android.util.Log under the tag "ffmpeg-kit".
package com.arthenica.ffmpegkit;

public interface LogCallback {
}
