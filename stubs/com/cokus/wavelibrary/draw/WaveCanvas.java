// Stand-in for the wave library com.cokus.wavelibrary (audioWaveCanvas), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.cokus.wavelibrary.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.cokus.wavelibrary.view.WaveSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records from an AudioRecord on a thread: the 16-bit PCM goes to rawDir/baseName.raw while the
 * wave of the last seconds is drawn on the WaveSurfaceView around baseLine. Stop() ends the
 * recording and writes waveDir/baseName.wav (the same samples behind a WAV header). Errors reach the
 * callback as a Message with arg1 = -2.
 */
public class WaveCanvas {

    public volatile boolean isRecording = false;
    /** Y (px) of the wave's centre line on the surface; 0 uses the middle of the surface. */
    public int baseLine = 0;

    private static final int DRAW_INTERVAL_MS = 40;
    private static final int PEAKS_PER_SECOND = 50;

    private AudioRecord audioRecord;
    private Thread recordThread;
    private File rawFile;
    private File waveFile;
    private Handler callbackHandler;
    private final List<Integer> peaks = new ArrayList<>();
    private final Paint wavePaint = new Paint();
    private final Paint linePaint = new Paint();

    public void Start(final AudioRecord audioRecord, final int bufSize, final WaveSurfaceView sfv,
                      String baseName, String rawDir, String waveDir, Handler.Callback callback) {
        this.audioRecord = audioRecord;
        callbackHandler = new Handler(Looper.getMainLooper(), callback);
        new File(rawDir).mkdirs();
        new File(waveDir).mkdirs();
        rawFile = new File(rawDir, baseName + ".raw");
        waveFile = new File(waveDir, baseName + ".wav");
        wavePaint.setColor(0xFF8A6BFF);
        linePaint.setColor(0xFF8A6BFF);
        peaks.clear();
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            sendError();
            return;
        }
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(bufSize, sfv);
            }
        }, "WaveCanvas");
        recordThread.start();
    }

    private void record(int bufSize, WaveSurfaceView sfv) {
        int sampleRate = audioRecord.getSampleRate();
        int channels = audioRecord.getChannelCount();
        short[] buffer = new short[Math.max(bufSize / 2, 256)];
        byte[] bytes = new byte[buffer.length * 2];
        int samplesPerPeak = Math.max(1, sampleRate * channels / PEAKS_PER_SECOND);
        int peak = 0;
        int inPeak = 0;
        long samplesDone = 0;
        long startTime = System.currentTimeMillis();
        long lastDraw = 0;
        try (OutputStream out = new FileOutputStream(rawFile)) {
            while (isRecording) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n < 0) {
                    sendError();
                    break;
                }
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    peak = Math.max(peak, Math.abs(buffer[i]));
                    if (++inPeak == samplesPerPeak) {
                        synchronized (peaks) {
                            peaks.add(peak);
                        }
                        peak = 0;
                        inPeak = 0;
                    }
                }
                out.write(bytes, 0, 2 * n);
                samplesDone += n;
                long now = System.currentTimeMillis();
                if (sfv != null && now - lastDraw >= DRAW_INTERVAL_MS) {
                    lastDraw = now;
                    draw(sfv);
                }
                // A source that answers faster than real time is held to real time.
                long ahead = samplesDone * 1000 / ((long) sampleRate * channels) - (now - startTime);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException | IllegalStateException e) {
            sendError();
        }
    }

    private void draw(WaveSurfaceView sfv) {
        SurfaceHolder holder = sfv.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int width = canvas.getWidth();
            float centre = baseLine > 0 ? baseLine : canvas.getHeight() / 2f;
            float half = Math.min(centre, canvas.getHeight() - centre);
            canvas.drawLine(0, centre, width, centre, linePaint);
            synchronized (peaks) {
                // One peak per pixel column, newest at the right edge.
                int count = Math.min(width, peaks.size());
                for (int i = 0; i < count; i++) {
                    int value = peaks.get(peaks.size() - 1 - i);
                    float h = half * value / 32768f;
                    float x = width - 1 - i;
                    canvas.drawLine(x, centre - h, x, centre + h, wavePaint);
                }
                if (peaks.size() > 4 * width) {
                    peaks.subList(0, peaks.size() - width).clear();
                }
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** Ends the recording and writes the WAV file next to the raw one. */
    public void Stop() {
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            sendError();
        }
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            writeWav(audioRecord.getSampleRate(), audioRecord.getChannelCount());
        } catch (IOException e) {
            sendError();
        }
    }

    private void writeWav(int sampleRate, int channels) throws IOException {
        long dataLength = rawFile.length();
        byte[] header = new byte[44];
        putString(header, 0, "RIFF");
        putInt(header, 4, (int) (dataLength + 36));
        putString(header, 8, "WAVE");
        putString(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, sampleRate * channels * 2);
        putShort(header, 32, channels * 2);
        putShort(header, 34, 16);
        putString(header, 36, "data");
        putInt(header, 40, (int) dataLength);
        try (InputStream in = new FileInputStream(rawFile);
             OutputStream out = new FileOutputStream(waveFile)) {
            out.write(header);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void putString(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private void sendError() {
        Message message = callbackHandler.obtainMessage();
        message.arg1 = -2;
        callbackHandler.sendMessage(message);
    }
}
