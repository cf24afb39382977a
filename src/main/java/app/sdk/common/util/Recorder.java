/*
 * Records from the microphone into a raw PCM file. start creates an AudioRecord and a thread that
 * appends each read to the file while the volatile recording flag is set. stop clears the flag,
 * waits for the thread and then stops the recorder; release also frees it. A new AudioRecord is
 * made on each start. The file has no header, so its length alone gives the duration: at 16000 Hz,
 * one second is 32000 bytes.
 */
package app.sdk.common.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the phone microphone as headerless 16-bit mono PCM into a raw file. The samples are
 * written on a thread of their own from start until stop.
 */
public class Recorder {
    public int sampleRate;
    public int bufferSize;
    public AudioRecord audioRecord;
    public Thread recordThread;
    public volatile boolean recording = false;

    public Recorder(Context context, int sampleRate) {
        this.sampleRate = sampleRate;
        // The minimum buffer size is used both for the AudioRecord and for each read, so a read
        // returns at most that many bytes.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void start(final String filePath) {
        if (recording) {
            return;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    FileOutputStream fos = new FileOutputStream(filePath);
                    // The flag is checked only between reads, so stop waits for at most one
                    // blocking read to finish.
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            fos.write(buffer, 0, read);
                        }
                    }
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        recordThread.start();
    }

    // Waits for the writing thread, so the file is complete when stop returns.
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The recorder is stopped only after the thread has left its loop, so no read runs on a
        // stopped recorder.
        audioRecord.stop();
    }

    public void release() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
