/*
 * Manages the VoiceCharm folder tree on external storage and writes audio bytes into it. On API 29
 * and below the tree sits under the external storage root; above that it sits under the app's
 * external Downloads directory. The directory getters all go through getVoiceCharmDir and create
 * missing folders before returning an absolute path. Saving runs writeBytesToDir, then
 * writeBytesToFile, then appendBytes, which appends, so repeated saves with the same name grow one
 * file. pcmToWav wraps a raw 16-bit PCM file in a 44-byte WAVE header, and the copy helpers
 * replace an existing target.
 */
package app.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@SuppressWarnings("all")
public class FileUtil {

    /**
     * Captured once when the class loads and used only by the two save methods on API 29 and
     * below.
     */
    public static File externalStorageDir;

    static {
        externalStorageDir = Environment.getExternalStorageDirectory();
    }

    /**
     * 保存音频数据到FakeMicOutput目录
     *
     * @param context 你要保存的Context
     * @param rawData 你要保存的音频数据
     * @param namePrefix 文件名前半部分
     * @param nameSuffix 文件名后半部分
     */
    public static void saveFakeMicOutput(Context context, byte[] rawData, String namePrefix, String nameSuffix) {
        // The running SDK level is compared with 29; on API 30 the bytes go to the app's
        // Downloads/VoiceCharm/FakeMicOutput/. The trailing "/" matters because writeBytesToDir
        // joins path and name without a separator.
        if (Build.VERSION.SDK_INT <= 29) {
            writeBytesToDir(rawData, externalStorageDir.getAbsolutePath() + "/VoiceCharm/FakeMicOutput/", namePrefix + nameSuffix + ".raw");
        } else {
            writeBytesToDir(rawData, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/VoiceCharm/FakeMicOutput/", namePrefix + nameSuffix + ".raw");
        }
    }


    /**
     * 保存录音文件到RawAudio目录
     *
     * @param context 你要保存的Context
     * @param rawData 你要保存的音频数据
     * @param namePrefix 文件名前半部分
     * @param nameSuffix 文件名后半部分
     */
    public static void saveRawAudio(Context context, byte[] rawData, String namePrefix, String nameSuffix) {
        // Same layout as saveFakeMicOutput but into RawAudio; a prefix "rec_" and suffix "01"
        // produce rec_01.raw.
        if (Build.VERSION.SDK_INT <= 29) {
            writeBytesToDir(rawData, externalStorageDir.getAbsolutePath() + "/VoiceCharm/RawAudio/", namePrefix + nameSuffix + ".raw");
        } else {
            writeBytesToDir(rawData, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/VoiceCharm/RawAudio/", namePrefix + nameSuffix + ".raw");
        }
    }

    /**
     * 获取背景音Wave文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getBackGroundWaveDir(Context context) {
        // Each getter resolves the base folder first, which also creates it, then creates its own
        // subfolder, so calling a getter makes directories as a side effect.
        String tempResult = getVoiceCharmDir(context);
        File tempFile = new File(tempResult, "/BackGroundWave");
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }


    /**
     * 获取效果音Mp3文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getEffectMp3Dir(Context context) {
        String tempResult = getVoiceCharmDir(context);
        File tempFile = new File(tempResult, "/EffectMp3");
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }


    /**
     * 获取效果音Raw文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getEffectRawDir(Context context) {
        String tempResult = getVoiceCharmDir(context);
        File tempFile = new File(tempResult, "/EffectRaw");
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }

    /**
     * 获取效果音Wave文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getEffectWaveDir(Context context) {
        String tempResult = getVoiceCharmDir(context);
        File tempFile = new File(tempResult, "/EffectWave");
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }

    /**
     * 获取原声文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getRawAudioDir(Context context) {
        String voiceCharmDir = getVoiceCharmDir(context);
        // The leading "/" in the child name still resolves under the parent folder, giving
        // .../VoiceCharm/RawAudio.
        File rawAudioDir = new File(voiceCharmDir, "/RawAudio");
        if (!rawAudioDir.exists())
            rawAudioDir.mkdirs();
        return rawAudioDir.getAbsolutePath();
    }

    /**
     * 获取录音变声后Raw文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getRecordChangingRawDir(Context context) {
        String voiceCharmDir = getVoiceCharmDir(context);
        File rawAudioDir = new File(voiceCharmDir, "/RecordChangingRaw");
        if (!rawAudioDir.exists())
            rawAudioDir.mkdirs();
        return rawAudioDir.getAbsolutePath();
    }

    /**
     * 获取录音变声后Wave文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getRecordChangingWaveDir(Context context) {
        String voiceCharmDir = getVoiceCharmDir(context);
        File rawAudioDir = new File(voiceCharmDir, "/RecordChangingWave");
        if (!rawAudioDir.exists())
            rawAudioDir.mkdirs();
        return rawAudioDir.getAbsolutePath();
    }

    /**
     * 获取录音效果Raw文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getRecordEffectRawDir(Context context) {
        String voiceCharmDir = getVoiceCharmDir(context);
        File rawAudioDir = new File(voiceCharmDir, "/RecordEffectRaw");
        if (!rawAudioDir.exists())
            rawAudioDir.mkdirs();
        return rawAudioDir.getAbsolutePath();
    }

    /**
     * 获取录音效果Wave文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getRecordEffectWaveDir(Context context) {
        String voiceCharmDir = getVoiceCharmDir(context);
        File rawAudioDir = new File(voiceCharmDir, "/RecordEffectWave");
        if (!rawAudioDir.exists())
            rawAudioDir.mkdirs();
        return rawAudioDir.getAbsolutePath();
    }

    /**
     * 获取VoiceCharm目录
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getVoiceCharmDir(Context context) {
        File tempFile;
        // API level 29 and below use the shared external storage root; newer levels use the
        // app-specific Downloads directory returned by getExternalFilesDir.
        if (Build.VERSION.SDK_INT <= 29) {
            tempFile = new File(Environment.getExternalStorageDirectory().getPath(), "/VoiceCharm");
        } else {
            tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(), "/VoiceCharm");
        }
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }


    /**
     * 获取背景音Raw文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getBackGroundRawDir(Context context) {
        String tempResult = getVoiceCharmDir(context);
        File tempFile = new File(tempResult, "/BackGroundRaw");
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }

    /**
     * 获取背景音Mp3文件夹路径
     *
     * @param context Context
     * @return 文件夹路径
     */
    public static String getBackGroundMp3Dir(Context context) {
        String tempResult = getVoiceCharmDir(context);
        File tempFile = new File(tempResult, "/BackGroundMp3");
        if (!tempFile.exists())
            tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }




    /**
     * 保存字节数组到文件中
     */
    public static void writeBytesToDir(byte[] b, String path, String fileName) {
        // An empty path or name writes nothing; the file name is appended directly to path, so
        // path must end with a separator.
        if ((TextUtils.isEmpty(path)) || (TextUtils.isEmpty(fileName))) {
            return;
        }
        // A null means the directory could neither be found nor created, and nothing is written.
        if (ensureFile(path) == null) {
            return;
        }
        writeBytesToFile(b, path + fileName);
    }

    /**
     * 保存字节数组到文件中
     */
    public static void writeBytesToFile(byte[] b, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        LogUtil.log("FileUtil", "writeByteToFile->" + filePath);
        File file = new File(filePath);
        // A missing file is created first; if creation fails, the bytes are dropped without error.
        if (!file.exists() && !createFile(file)) {
            return;
        }

        // Appends rather than overwrites, so two calls with the same path store both byte arrays
        // one after the other.
        appendBytes(b, file);
    }

    /**
     * 字节数组追加到指定文件
     */
    public static void appendBytes(byte[] b, File file) {
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            bos = new BufferedOutputStream(fos);
            // Any exception, including one from a null array, is logged and swallowed; the caller
            // gets no result.
            bos.write(b, 0, b.length);
        } catch (Exception ex) {
            Log.e("FileUtil", ex.toString());
        } finally {
            // Flush runs before close so buffered bytes reach the file; both accept a null stream
            // when opening failed.
            flushQuietly(bos);
            closeQuietly(bos);
        }
    }

    /**
     * 释放缓冲区
     */
    public static void flushQuietly(Flushable... flushables) {
        if (flushables == null) {
            return;
        }
        try {
            // Null entries are skipped, but the first exception ends the loop, so later items are
            // left unflushed.
            for (Flushable flushable : flushables) {
                if (flushable == null) {
                    continue;
                }
                flushable.flush();
            }
        } catch (Exception ex) {
            Log.e("FileUtil", ex.toString());
        }
    }

    /**
     * 关闭IO
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        try {
            for (Closeable closeable : closeables) {
                if (closeable == null) {
                    continue;
                }
                // Same rule as flushQuietly: nulls are skipped, and an exception stops closing the
                // remaining items.
                closeable.close();
            }
        } catch (Exception ex) {
            Log.e("FileUtil", ex.toString());
        }
    }

    /**
     * 确保文件夹存在
     */
    public static File ensureFile(String path) {
        File dir = new File(path);
        return ensureDirectory(dir) ? dir : null;
    }

    public static boolean ensureDirectory(File dir) {
        // True for an existing directory, otherwise the result of mkdirs; a path that already
        // exists as a regular file fails, so ensureFile returns null.
        return (dir.exists() && dir.isDirectory()) || dir.mkdirs();
    }

    /**
     * 创建新文件
     */
    public static boolean createFile(File file) {
        try {
            // createNewFile returns false if the file appeared in the meantime; errors such as a
            // missing parent directory are logged and reported as false.
            return file.createNewFile();
        } catch (Exception ex) {
            Log.e("FileUtil", ex.toString());
            return false;
        }
    }


    public static boolean isWavFile(String path) {
        int pos = path.lastIndexOf('.');
        if (pos > -1) {
            // The match is case-sensitive on the text from the last dot, so "a.wav" is true while
            // "a.WAV" and "wav" are false.
            String ext = path.substring(pos, path.length());
            if (ext.equals(".wav")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMp3File(String path) {
        // Same test for ".mp3": "song.mp3" gives pos 4 and the extension ".mp3".
        int pos = path.lastIndexOf('.');
        if (pos > -1) {
            String ext = path.substring(pos, path.length());
            if (ext.equals(".mp3")) {
                return true;
            }
        }
        return false;
    }

    public static String removeExtension(String filePath) {
        // Cuts at the last dot, so "/x/take1.raw" becomes "/x/take1"; a path with no dot comes
        // back unchanged.
        int pos = filePath.lastIndexOf('.');
        if (pos > -1)
            return filePath.substring(0, pos);
        return filePath;
    }


    /**
     * pcm转wav
     *
     * @param pcmFile       源pcm文件路径
     * @param wavFile       目的wav文件路径
     * @param sampleRateInt 采样率
     * @param channels      声道数
     * @return wav文件
     */
    public static File pcmToWav(String pcmFile, String wavFile, int sampleRateInt, short channels)
            throws IOException {
        File pcmf = new File(pcmFile);
        File wavf = new File(wavFile);

        // The whole PCM file is read into memory at once, and its length in bytes becomes the data
        // chunk size.
        byte[] data = new byte[(int) pcmf.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(pcmf));
            input.readFully(data);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(wavf));
            // WAVE header
            writeString(output, "RIFF"); // ChunkID
            // ChunkSize counts everything after this field: 36 header bytes plus the data, so
            // 32000 data bytes give 32036.
            writeInt(output, 36 + data.length); // ChunkSize
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Subchunk1ID
            writeInt(output, 16); // Subchunk1Size
            // 1 marks uncompressed PCM.
            writeShort(output, (short) 1); // AudioFormat
            writeShort(output, channels); // NumChannels
            writeInt(output, sampleRateInt); // SampleRate
            // Assumes 2 bytes per sample; 1 channel at 16000 Hz gives a ByteRate of 32000 and a
            // BlockAlign of 2.
            writeInt(output, channels * 2 * sampleRateInt); // ByteRate
            writeShort(output, (short) (channels * 2)); // BlockAlign
            writeShort(output, (short) 16); // BitsPerSample
            writeString(output, "data"); // Subchunk2ID
            writeInt(output, data.length); // Subchunk2Size
            short[] toShortArray = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(toShortArray);
            // The samples follow the header unchanged, so they must already be 16-bit
            // little-endian PCM to play correctly.
            output.write(data);
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return wavf;
    }

    //写字符串
    public static void writeString(DataOutputStream output, String value) throws IOException {
        // Writes the low byte of each char, which suits the ASCII chunk tags such as "RIFF".
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    //写int
    public static void writeInt(DataOutputStream output, int value) throws IOException {
        // Emits the four bytes low to high, the little-endian order WAVE uses; write keeps only
        // the low 8 bits, so 16 becomes 10 00 00 00 in hex.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    //写short
    public static void writeShort(DataOutputStream output, short value) throws IOException {
        // Same little-endian order for two bytes, so 2 is written as 02 00.
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * 复制单个文件
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     * @return 是否复制成功
     */
    public static boolean copyFileByPath(String oldPath, String newPath) {
        // Any IOException is reported as false.
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        try {
            copyFile(oldFile, newFile);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Throws on failure instead of returning false; a missing target directory makes the copy
     * fail.
     */
    public static void copyFile(File oldFile, File newFile) throws IOException {
        Path path = oldFile.toPath();
        Path newPath = newFile.toPath();
        // An existing target is replaced.
        Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
    }


}
