// Stand-in for the wave library com.cokus.wavelibrary (audioWaveCanvas), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.cokus.wavelibrary.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays a SoundFile through an AudioTrack in stream mode, fed by a thread from the current
 * position. When the end has been played, OnCompletionListener is told on the main thread.
 */
public class SamplePlayer {

    public interface OnCompletionListener {
        void onCompletion();
    }

    private final byte[] pcm;
    private final int sampleRate;
    private final int frameBytes;
    private final int numSamples;
    private final AudioTrack audioTrack;
    private final int bufferBytes;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnCompletionListener listener;
    private Thread playThread;
    private volatile boolean keepPlaying;
    private volatile boolean playing;
    /** Sample frame where the current or next playback starts. */
    private volatile int playbackStart;

    public SamplePlayer(SoundFile soundFile) {
        pcm = soundFile.getPcmBytes();
        sampleRate = soundFile.getSampleRate();
        int channels = soundFile.getChannels();
        frameBytes = 2 * channels;
        numSamples = soundFile.getNumSamples();
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // At least a quarter of a second, in whole sample frames.
        int size = Math.max(minBuffer, sampleRate / 4 * frameBytes);
        bufferBytes = size - size % frameBytes;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        if (playing) {
            return;
        }
        playing = true;
        keepPlaying = true;
        audioTrack.flush();
        audioTrack.play();
        final int startFrame = playbackStart;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                feed(startFrame);
            }
        }, "SamplePlayer");
        playThread.start();
    }

    private void feed(int startFrame) {
        int offset = startFrame * frameBytes;
        int written = 0;
        while (keepPlaying && offset < pcm.length) {
            int n = audioTrack.write(pcm, offset, Math.min(bufferBytes, pcm.length - offset));
            if (n <= 0) {
                break;
            }
            offset += n;
            written += n / frameBytes;
        }
        if (!keepPlaying) {
            return;
        }
        // Everything is queued: wait until it has been played out (at most the buffer's length).
        long deadline = System.currentTimeMillis() + 1000L * bufferBytes / frameBytes / sampleRate + 200;
        while (keepPlaying && audioTrack.getPlaybackHeadPosition() < written
                && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (!keepPlaying) {
            return;
        }
        audioTrack.stop();
        playbackStart = numSamples;
        playing = false;
        keepPlaying = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playbackStart = currentFrame();
        keepPlaying = false;
        audioTrack.pause();
        audioTrack.flush();
        if (playThread != null && playThread != Thread.currentThread()) {
            try {
                playThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        playing = false;
    }

    /** Moves the position to ms; playback that is running goes on from there. */
    public void seekTo(int ms) {
        boolean wasPlaying = playing;
        pause();
        playbackStart = (int) Math.max(0, Math.min(numSamples, (long) ms * sampleRate / 1000));
        if (wasPlaying) {
            start();
        }
    }

    private int currentFrame() {
        if (!playing) {
            return playbackStart;
        }
        return Math.min(numSamples, playbackStart + audioTrack.getPlaybackHeadPosition());
    }

    /** Position in milliseconds. */
    public int getCurrentPosition() {
        return (int) ((long) currentFrame() * 1000 / sampleRate);
    }
}
