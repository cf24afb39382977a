// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpegSession {
    private final List<String> arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;

    FFmpegSession(List<String> arguments, FFmpegSessionCompleteCallback completeCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
    }

    public SessionState getState() {
        return state;
    }

    /** ffmpeg's exit code; 1 (ffmpeg's error code) if the executable could not be run. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void run() {
        state = SessionState.RUNNING;
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-loglevel");
        command.add(String.valueOf(FFmpegKitConfig.getLogLevel().getValue()));
        command.addAll(arguments);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                android.util.Log.d("ffmpeg-kit", line);
            }
            returnCode = new ReturnCode(process.waitFor());
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            android.util.Log.e("ffmpeg-kit", "ffmpeg could not be run", e);
            returnCode = new ReturnCode(1);
            state = SessionState.FAILED;
        }
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }
}
