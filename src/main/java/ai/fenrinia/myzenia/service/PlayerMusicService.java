/*
 * Keeps a service alive by playing silence in a loop. Each start command calls startPlay, which
 * builds one static AudioTrack and loops it forever; onDestroy stops and releases it. START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package ai.fenrinia.myzenia.service;

import app.file.LogUtil;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;

/**
 * 保活服务：循环播放一段静音，停止服务时释放播放器
 */
public class PlayerMusicService extends Service {

    public static final String TAG = "PlayerMusicService";
    // 1 秒静音：8 kHz，单声道，16 位
    public static final int SAMPLE_RATE = 8000;

    public AudioTrack audioTrack;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        startPlay();
        return START_STICKY;
    }

    @SuppressWarnings("deprecation")
    public void startPlay() {
        // Repeated start commands reuse the running track instead of stacking players.
        if (audioTrack != null) {
            return;
        }
        // 8000 frames × 2 bytes per 16-bit mono sample = 16000 zero bytes, one second of audio.
        byte[] silence = new byte[SAMPLE_RATE * 2];
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, silence.length, AudioTrack.MODE_STATIC);
        // In MODE_STATIC the data must be written before play. The loop end of SAMPLE_RATE frames
        // then matches the 16000-byte buffer exactly.
        audioTrack.write(silence, 0, silence.length);
        // 无限循环整段静音
        audioTrack.setLoopPoints(0, SAMPLE_RATE, -1);
        audioTrack.play();
    }

    public void stopPlay() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        stopPlay();
        super.onDestroy();
    }
}
