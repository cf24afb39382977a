// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry here serves (and which is native).
// Written from this project's callers (InitDataActivity, MainActivity, VoiceBackGroundMusicActivity,
// VoiceSoundEffectActivity): only the members they use.
// Runs the same command line through the machine's ffmpeg executable on a worker thread.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    /**
     * Starts ffmpeg with the command's arguments (split at spaces, double-quoted parts kept whole) and returns
     * at once; completeCallback is called on the worker thread when ffmpeg has ended.
     */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        return executeWithArgumentsAsync(parseArguments(command).toArray(new String[0]), completeCallback,
                logCallback, statisticsCallback);
    }

    /** Starts ffmpeg with the arguments as they are, each one whole, and returns at once (as executeAsync). */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(java.util.Arrays.asList(arguments), completeCallback);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                session.run();
            }
        }, "ffmpeg-kit");
        worker.setDaemon(true);
        worker.start();
        return session;
    }

    static java.util.List<String> parseArguments(String command) {
        java.util.List<String> arguments = new java.util.ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            // A double quote is the only quoting recognised here. ffmpeg-kit's own argument parser
            // also groups words inside single quotes, so in this stub a single-quoted value that
            // contains spaces is split into separate arguments.
            if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if ((c == ' ' || c == '\t') && !quoted) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
