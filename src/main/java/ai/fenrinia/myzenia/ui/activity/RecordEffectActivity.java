/*
 * Records a short sound effect from the microphone, shows a live waveform while recording and a
 * static, playable waveform afterwards, then deletes or saves the take under a chosen name. A
 * record tap builds an AudioRecord and passes it to a WaveCanvas along with a timestamp name and
 * the raw and wav directories, then starts a 30-second countdown. A second tap or the countdown's
 * end stops the recorder and loads the wav file on a worker thread into a SoundFile and
 * SamplePlayer. The shared fileName field links the steps: recording sets it, and delete, save and
 * reload all build their paths from it.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.FileUtil;
import app.file.LogUtil;
import app.file.ToastUtil;

import com.cokus.wavelibrary.draw.WaveCanvas;
import com.cokus.wavelibrary.utils.SamplePlayer;

import ai.fenrinia.myzenia.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cokus.wavelibrary.utils.SoundFile;
import com.cokus.wavelibrary.view.WaveSurfaceView;
import com.cokus.wavelibrary.view.WaveformView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class RecordEffectActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RecordEffectActivity";
    /**
     * Delay in milliseconds between playback cursor refreshes; at 10 ms the handler loop redraws
     * about 100 times a second.
     */
    private final int sendSpeed = 10;
    private ImageView backButton;//返回按钮
    private WaveSurfaceView waveSurfaceView;//录音实时波形图
    private WaveformView waveformView;//波形图view
    private FrameLayout recordButton;//录音按钮
    private FrameLayout playButton;//播放按钮
    private FrameLayout deleteButton;//删除音效
    private ImageView recordIcon;
    private Context context;
    /**
     * Non-null only while a take is being recorded; every stop path calls Stop() and then nulls
     * it, so the record button reads null as "not recording".
     */
    private WaveCanvas recorder;
    private TextView timeText;
    private EditText fileNameInput;
    private LinearLayout saveButton;//保存音效
    private AudioRecord audioRecord;
    private int bufferSize = 0;
    private CountDownTimer countDownTimer;
    /**
     * Base name of the current take, without extension; empty means nothing has been recorded yet
     * or the take was deleted, which the delete branch checks.
     */
    private String fileName = "";
    private SamplePlayer player;
    /**
     * Set true just before the loader thread starts; the thread only swaps the views when it is
     * still true after loading.
     */
    private boolean loaded;
    /**
     * Playback window in milliseconds; playEnd is the whole length of the waveform, and
     * updatePlayback stops the player once the position reaches it.
     */
    private int playStart;
    private int playEnd;
    private Thread loadThread;
    private SoundFile soundFile;
    private File wavFile;
    private float density;
    /**
     * Drives the playback cursor: play() sends the first message 100, and each message queues the
     * next one before refreshing, so the loop runs until some path calls removeMessages(100).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //先用what=100发送，updatePlayback中removeMessages(100)可停止刷新
            handler.sendEmptyMessageDelayed(100, sendSpeed);
            updatePlayback();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_effect);
        // Kept for the FileUtil directory lookups that build every raw and wav path below.
        context = this;
        bindViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active take when the screen leaves the foreground and clears recorder, so the
        // next record tap starts a fresh session.
        if (recorder != null) {
            recorder.Stop();
            recorder = null;
        }
    }

    private void bindViews() {
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        waveSurfaceView = findViewById(R.id.wavesfv);
        if (waveSurfaceView != null) {
            // Uses the same offset that waveformView gets below, so the live and static waveforms
            // share their vertical placement.
            waveSurfaceView.setLine_off(42);
            //设置wavesurfaceview 透明
            waveSurfaceView.setZOrderOnTop(true);
            waveSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        waveformView = findViewById(R.id.waveview);
        //设置波形图上下偏移距离
        waveformView.setLine_offset(42);


        recordButton = findViewById(R.id.fl_record);
        recordButton.setOnClickListener(this);
        recordIcon = findViewById(R.id.iv_record);

        playButton = findViewById(R.id.fl_play);
        playButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.fl_delete);
        deleteButton.setOnClickListener(this);

        timeText = findViewById(R.id.tv_time);

        fileNameInput = findViewById(R.id.et_filename);

        saveButton = findViewById(R.id.ll_save);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back://返回按钮
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
            case R.id.fl_record://录音按钮
                // A null recorder or one that is no longer recording means this tap starts a new
                // take; otherwise it stops the current one.
                if (recorder == null || !recorder.isRecording) {
                    LogUtil.d(TAG, "录音中...");
                    // If the AudioRecord does not reach STATE_INITIALIZED, the tap does nothing
                    // more: no file name, no countdown and no view switch.
                    if (!initAudioRecord()) {
                        return;
                    }
                    // startRecording must run first because it sets fileName, which the stop path
                    // later uses to find the wav file.
                    startRecording();
                    startCountdown();
                    recordIcon.setImageResource(R.mipmap.ic_record_start);
                    waveSurfaceView.setVisibility(View.VISIBLE);
                    waveformView.setVisibility(View.INVISIBLE);
                } else {
                    LogUtil.d(TAG, "停止录音");
                    recordIcon.setImageResource(R.mipmap.ic_record_stop);
                    // Cancelling the countdown keeps its onFinish from running a second stop and
                    // reload after this manual stop.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        timeText.setVisibility(View.INVISIBLE);
                    }
                    if (recorder != null) {
                        recorder.Stop();
                        recorder = null;
                    }
                    // Loads the wav named by the fileName chosen when this take began.
                    reloadWaveform();
                }
                break;
            case R.id.fl_play://播放按钮
                play(0);
                break;
            case R.id.fl_delete://删除按钮
                // Removes both the raw file in the record raw directory and the wav file in the
                // record wave directory for the current take.
                if (!TextUtils.isEmpty(fileName)) {
                    File rawFile = new File(FileUtil.getRecordEffectRawDir(context) + File.separator + fileName + ".raw");
                    rawFile.delete();

                    File wavFile = new File(FileUtil.getRecordEffectWaveDir(context) + File.separator + fileName + ".wav");
                    wavFile.delete();
                    ToastUtil.show("文件删除成功");
                    // Clearing the name and the input means a second delete tap shows the
                    // record-first toast instead.
                    fileName = "";
                    fileNameInput.setText(fileName);
                } else {
                    ToastUtil.show("请先录音");
                }
                break;
            case R.id.ll_save://保存音效
                // The input was filled with the timestamp name when recording began, so leaving it
                // unchanged saves under that name.
                String name = fileNameInput.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.show("请输入文件名");
                    return;
                }
                // The duplicate check lists the effect raw directory, which is where the copy
                // below writes, not the record directory.
                String path = FileUtil.getEffectRawDir(context);
                File parent = new File(path);
                File[] files = parent.listFiles();

                // 按修改时间从旧到新排序
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file, File newFile) {
                        // Returns the sign of the long difference instead of casting it to int, so
                        // large time gaps cannot overflow into a wrong order; older files sort
                        // first.
                        long diff = file.lastModified() - newFile.lastModified();
                        if (diff > 0)
                            return 1;
                        else if (diff == 0)
                            return 0;
                        else
                            return -1;
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }
                });

                // 检查文件名是否已存在
                boolean isExist = false;
                // Matches only regular files whose name is exactly the input plus ".raw"; for
                // input "bell", "bell.raw" matches but "bell.wav" does not.
                for (File file : files) {
                    if (!file.isDirectory()) {//不是文件夹
                        String fileName = file.getName();
                        if (fileName.equals(name + ".raw")) {
                            isExist = true;
                        }
                    }
                }
                if (isExist) {
                    ToastUtil.show("该文件名已存在");
                    return;
                }

                // Both files are renamed inside the record directories before the copy, because
                // copyFile reads from the renamed raw path.
                File rawFile = new File(FileUtil.getRecordEffectRawDir(context) + File.separator + fileName + ".raw"); //源文件
                File newRawFile = new File(FileUtil.getRecordEffectRawDir(context) + File.separator + name + ".raw"); //目标文件
                rawFile.renameTo(newRawFile);

                File wavFile = new File(FileUtil.getRecordEffectWaveDir(context) + File.separator + fileName + ".wav"); //源文件
                File newWavFile = new File(FileUtil.getRecordEffectWaveDir(context) + File.separator + name + ".wav"); //目标文件
                wavFile.renameTo(newWavFile);

                // Only the raw file is copied into the effect directory; the wav stays in the
                // record wave directory under the new name. On failure the screen stays open.
                if (!copyFile(FileUtil.getRecordEffectRawDir(context) + File.separator + name + ".raw", FileUtil.getEffectRawDir(context) + File.separator + name + ".raw")) {
                    ToastUtil.show("保存失败");
                    return;
                }
                // Returns RESULT_OK with an empty intent, the same result the back button gives.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    /**
     * 重新获取波形
     */
    private void reloadWaveform() {
        loadSoundFile();
    }

    /**
     * 加载音频文件
     */
    private void loadSoundFile() {
        // Pauses the calling thread for 300 ms before the wav file is opened; both callers run on
        // the UI thread.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stored in a field because the loader thread reads it after this method returns.
        wavFile = new File(FileUtil.getRecordEffectWaveDir(context) + File.separator + fileName + ".wav");
        LogUtil.d(TAG, "mFile.getAbsolutePath()=" + wavFile.getAbsolutePath());
        loaded = true;
        loadThread = new Thread() {
            public void run() {
                try {
                    // A null SoundFile or any exception ends the thread early: the player is not
                    // replaced and the live waveform view stays visible.
                    soundFile = SoundFile.create(wavFile.getAbsolutePath(), null);
                    if (soundFile == null) {
                        return;
                    }
                    player = new SamplePlayer(soundFile);
                } catch (final Exception e) {
                    e.printStackTrace();
                    return;
                }
                // View changes are posted with runOnUiThread because this code runs on the loader
                // thread.
                if (loaded) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            setupWaveform();
                            waveSurfaceView.setVisibility(View.INVISIBLE);
                            waveformView.setVisibility(View.VISIBLE);
                        }
                    };
                    runOnUiThread(runnable);
                }
            }
        };
        loadThread.start();
    }

    /**
     * 设置波形图
     */
    private void setupWaveform() {
        waveformView.setSoundFile(soundFile);
        // Reads the display density and passes it to recomputeHeights so the waveform height
        // scales with screen density.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        waveformView.recomputeHeights(density);
    }

    /**
     * Counts down 30,000 ms in 1,000 ms ticks and stops the take at the end, so a recording lasts
     * at most about 30 seconds.
     */
    private void startCountdown() {
        timeText.setVisibility(View.VISIBLE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        /* 自动计时 计时器*/
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, padded to two digits: 9,400 ms gives 9 and shows "09", while
                // 25,000 ms shows "25".
                long sec = millisUntilFinished / 1000;
                String time = "" + sec;
                if (sec < 10) {
                    time = "0" + sec;
                }

                timeText.setText(time);
            }

            // Follows the same stop path as a manual second tap, minus the timer cancel, which is
            // not needed once the timer has finished.
            @Override
            public void onFinish() {
                timeText.setVisibility(View.INVISIBLE);
                LogUtil.d(TAG, "停止录音");
                recordIcon.setImageResource(R.mipmap.ic_record_stop);
                if (recorder != null) {
                    recorder.Stop();
                    recorder = null;
                }
                reloadWaveform();
            }
        };
        countDownTimer.start();
    }

    boolean initAudioRecord() {

        // Queries the minimum buffer for 48 kHz mono 16-bit input; this same size is stored for
        // startRecording to pass to WaveCanvas.
        bufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                48000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT, bufferSize);
        // The caller stops when this is false, so recording never starts on an AudioRecord that
        // failed to set up.
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    private void startRecording() {
        Date date = new Date();//获取当前时间
        // The English locale keeps the digits ASCII in the file name; two takes started in the
        // same second get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        fileName = sdf.format(date);

        Log.e(TAG, "" + fileName);
        fileNameInput.setText(fileName);

        recorder = new WaveCanvas();
        // Puts the live waveform's baseline at the vertical middle of the surface view.
        recorder.baseLine = waveSurfaceView.getHeight() / 2;
        // The callback ignores every message and just reports it as handled.
        recorder.Start(audioRecord, bufferSize, waveSurfaceView, fileName, FileUtil.getRecordEffectRawDir(context), FileUtil.getRecordEffectWaveDir(context), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });
    }

    /**
     * Converts the player position from milliseconds to a cursor pixel, then marks the play as
     * finished or not depending on whether the position has reached playEnd.
     */
    private void updatePlayback() {
        int currentPosition = player.getCurrentPosition();
        int pixel = waveformView.millisecsToPixels(currentPosition);
        waveformView.setPlayback(pixel);
        // At or past the end, the player is paused and the refresh loop cancelled; the check for
        // isPlaying makes a repeated call at the end do nothing more.
        if (currentPosition >= playEnd) {
            waveformView.setPlayFinish(1);
            if (player != null && player.isPlaying()) {
                player.pause();
                handler.removeMessages(100);
            }
        } else {
            waveformView.setPlayFinish(0);
        }
        waveformView.invalidate();
    }

    /**
     * Does nothing until a wav has loaded and set player; synchronized so overlapping calls cannot
     * interleave their pause and restart.
     */
    private synchronized void play(int startPosition) {
        if (player == null) {
            return;
        }
        // Pausing and cancelling the refresh loop first means a tap during playback restarts from
        // the beginning instead of starting a second loop.
        if (player != null && player.isPlaying()) {
            player.pause();
            handler.removeMessages(100);
        }

        // Pixel 0 becomes the start time in milliseconds, and the end is the waveform's full
        // length.
        playStart = waveformView.pixelsToMillisecs(startPosition);
        playEnd = waveformView.pixelsToMillisecsTotal();

        player.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Setting -1 clears the cursor; the refresh loop is cancelled and a toast reports
                // the end.
                waveformView.setPlayback(-1);
                updatePlayback();
                handler.removeMessages(100);
                Toast.makeText(getApplicationContext(), "播放完成", Toast.LENGTH_LONG).show();
            }
        });
        // Seek and start come before the first message 100, so the first cursor update already
        // reads the new position.
        player.seekTo(playStart);
        player.start();
        Message message = new Message();
        message.what = 100;
        handler.sendMessage(message);
    }


    // 复制文件，成功返回true
    public static boolean copyFile(String from, String to) {
        // try-with-resources closes both streams on every path; any exception, such as a missing
        // source, returns false.
        try (InputStream bis = new FileInputStream(from);
             OutputStream bos = new FileOutputStream(to)) {

            /*文件的读*/
            byte[] by = new byte[1024];
            int len = 0;
            // Copies in 1,024-byte chunks and writes only the len bytes actually read, stopping
            // when read reports the end of the stream.
            while ((len = bis.read(by)) > 0) {
                bos.write(by, 0, len);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
