// Stand-in for the wave library com.cokus.wavelibrary (audioWaveCanvas), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.cokus.wavelibrary.utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * 16-bit PCM sound read into memory: a WAV file (RIFF header parsed) or a headerless .raw/.pcm file
 * (16-bit little-endian mono at 48 kHz). The samples are cut into frames of SAMPLES_PER_FRAME
 * sample frames, and each frame's gain (root mean square of its samples) is kept for drawing.
 */
public class SoundFile {

    public static final int SAMPLES_PER_FRAME = 1024;
    public static final int RAW_SAMPLE_RATE = 48000;
    public static final int RAW_CHANNELS = 1;

    /** Told how far reading has come (0..1); returning false cancels, and create returns null. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    /** The file is not 16-bit PCM that this class can read. */
    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    private final byte[] pcm;
    private final int sampleRate;
    private final int channels;
    private final int numSamples;
    private final int[] frameGains;

    private SoundFile(byte[] pcm, int sampleRate, int channels) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.numSamples = pcm.length / (2 * channels);
        int numFrames = (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        frameGains = new int[numFrames];
        java.nio.ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int frame = 0; frame < numFrames; frame++) {
            int first = frame * SAMPLES_PER_FRAME;
            int last = Math.min(numSamples, first + SAMPLES_PER_FRAME);
            double sum = 0;
            for (int i = first; i < last; i++) {
                int mixed = 0;
                for (int c = 0; c < channels; c++) {
                    mixed += samples.get(i * channels + c);
                }
                double value = (double) mixed / channels;
                sum += value * value;
            }
            frameGains[frame] = (int) Math.sqrt(sum / Math.max(1, last - first));
        }
    }

    /**
     * Reads a .wav, .raw or .pcm file. Returns null for another extension or when the listener
     * cancels.
     */
    public static SoundFile create(String fileName, ProgressListener progressListener)
            throws FileNotFoundException, IOException, InvalidInputException {
        File file = new File(fileName);
        if (!file.exists()) {
            throw new FileNotFoundException(fileName);
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".wav")) {
            return readWav(file, progressListener);
        }
        if (name.endsWith(".raw") || name.endsWith(".pcm")) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] pcm = readFully(in, (int) (file.length() & ~1L), progressListener);
                return pcm == null ? null : new SoundFile(pcm, RAW_SAMPLE_RATE, RAW_CHANNELS);
            }
        }
        return null;
    }

    private static SoundFile readWav(File file, ProgressListener progressListener)
            throws IOException, InvalidInputException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                throw new InvalidInputException("not a RIFF file: " + file);
            }
            readIntLE(in);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                throw new InvalidInputException("not a WAVE file: " + file);
            }
            int sampleRate = 0;
            int channels = 0;
            while (true) {
                try {
                    in.readFully(id);
                } catch (EOFException e) {
                    throw new InvalidInputException("no data chunk: " + file);
                }
                String chunk = new String(id, "US-ASCII");
                long size = readIntLE(in) & 0xFFFFFFFFL;
                if ("fmt ".equals(chunk)) {
                    int format = readShortLE(in);
                    channels = readShortLE(in);
                    sampleRate = readIntLE(in);
                    readIntLE(in);
                    readShortLE(in);
                    int bits = readShortLE(in);
                    if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1) {
                        throw new InvalidInputException("not 16-bit PCM: " + file);
                    }
                    skipFully(in, size - 16 + (size & 1));
                } else if ("data".equals(chunk)) {
                    if (sampleRate == 0) {
                        throw new InvalidInputException("data before fmt: " + file);
                    }
                    int length = (int) Math.min(size, in.available());
                    length -= length % (2 * channels);
                    byte[] pcm = readFully(in, length, progressListener);
                    return pcm == null ? null : new SoundFile(pcm, sampleRate, channels);
                } else {
                    skipFully(in, size + (size & 1));
                }
            }
        }
    }

    private static byte[] readFully(InputStream in, int length, ProgressListener progressListener)
            throws IOException {
        byte[] pcm = new byte[length];
        int done = 0;
        while (done < length) {
            int n = in.read(pcm, done, Math.min(65536, length - done));
            if (n < 0) {
                break;
            }
            done += n;
            if (progressListener != null && !progressListener.reportProgress((double) done / length)) {
                return null;
            }
        }
        if (done < length) {
            byte[] shorter = new byte[done - done % 2];
            System.arraycopy(pcm, 0, shorter, 0, shorter.length);
            return shorter;
        }
        return pcm;
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShortLE(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort()) & 0xFFFF;
    }

    private static void skipFully(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Sample frames (one sample per channel) in the sound. */
    public int getNumSamples() {
        return numSamples;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /** Length in milliseconds. */
    public int getDurationMs() {
        return (int) ((long) numSamples * 1000 / sampleRate);
    }

    /** The samples as 16-bit little-endian PCM, channels interleaved. */
    public byte[] getPcmBytes() {
        return pcm;
    }
}
