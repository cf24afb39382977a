/*
 * Manages the voice sound-effect screen, where effects can be recorded from the microphone,
 * imported from a picked .wav or .mp3 file, previewed with a waveform and progress readout,
 * deleted, and added to or removed from the selected list. Every effect is stored as raw 48000 Hz
 * mono PCM, and a .wav copy is made on demand for waveform display. The selected list is persisted
 * as Gson JSON under the "effectlist" key in ConfigStore, and that list is read again before each
 * change. Decoding and conversion run off the main thread, and their results come back through
 * runOnUiThread or the two Handlers. While the screen is visible, a bound LocalService has its
 * ear-return stopped, and it is restarted on pause when the config flag is on.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.ConfigStore;
import app.file.FileUtil;
import app.file.LogUtil;
import app.file.PermissionHelper;
import app.file.ToastUtil;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.beans.EffectBeans;
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.myzenia.ui.adapter.AllEffectAdapter;
import ai.fenrinia.myzenia.ui.adapter.SelectEffectAdapter;
import ai.fenrinia.usb.service.BaseLocalService;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Signal;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cokus.wavelibrary.draw.WaveCanvas;
import com.cokus.wavelibrary.utils.SamplePlayer;
import com.cokus.wavelibrary.utils.SoundFile;
import com.cokus.wavelibrary.view.WaveSurfaceView;
import com.cokus.wavelibrary.view.WaveformView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Drives recording, import, preview and list management from click callbacks, and keeps the bound
 * service's ear-return paused while the screen is in front.
 */
public class VoiceSoundEffectActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    /**
     * Request code for the file picker, matched in onActivityResult to import the first returned
     * path.
     */
    private static int requestCodeSelectFile = 1001;
    /**
     * Request code whose result only reloads the full effect list.
     */
    private static int requestCodeManageList = 1002;

    // 加载音效列表
    private List<EffectBeans> allEffects = new ArrayList<>();
    /**
     * Holds the effects in the persisted "effectlist" JSON, newest first, rebuilt by
     * refreshSelectList and edited alongside the stored JSON.
     */
    private List<EffectBeans> selectedEffects = new ArrayList<>();

    private ImageView backView;

    private TextView playTimeView;
    private TextView totalTimeView;

    private FrameLayout changingFullLayout;
    private FrameLayout changingRecordLayout;
    private LinearLayout stopRecordLayout;
    private TextView recordingTimeView;
    private LinearLayout addRecordLayout, addBgmLayout;

    private RecyclerView allEffectList;
    private AllEffectAdapter allEffectAdapter;
    private RecyclerView selectEffectList;
    private SelectEffectAdapter selectEffectAdapter;
    WaveSurfaceView waveSurfaceView;
    WaveformView waveformView;
    SoundFile loadedSoundFile; // 音效源文件
    private int playbackStart; // 当前播放开始位置
    private int playbackLength; // 当前播放截止位置
    SamplePlayer audioPlayer;
    /**
     * Filled from the EFFECT_INIT_LIST string array in onCreate, and used to refuse deleting
     * effects whose name without extension matches an entry.
     */
    private String effectInitList[]; // 内置音效文件名列表

    Dialog editNameDialog;// 编辑音效名称弹框
    Dialog deleteDialog;// 删除弹框
    Dialog saveDialog; // 保存音效弹框

    // 录音
    private WaveCanvas audioRecorder;
    AudioRecord audioRecord;
    CountDownTimer recordCountDownTimer; // 录制倒计时
    /**
     * Set to true only when the 30 second countdown ends by itself.
     */
    private boolean recordingFinished; // 结束录制标志
    /**
     * Read from the MAX_SELECTED_EFFECT_NUM integer resource each time an effect is selected.
     */
    private int maxSelectedCount; // 最大可选中音效数量
    /**
     * Minimum AudioRecord buffer size in bytes for 48000 Hz mono 16-bit input, computed in
     * initRecorder and passed on to the WaveCanvas recorder.
     */
    int recordBufferSize; // 录音数据缓冲区大小

    // 播放音效波形缩略图定时器
    Handler playProgressHandler = new Handler() {
        // Loop body: every pass reschedules itself first, then redraws the time labels and
        // waveform cursor.
        @Override
        public void handleMessage(Message msg) {
            // Re-posting message 100 every 10 ms keeps the progress loop running. It is posted
            // before the update, so a removeMessages(100) in updatePlayProgress stops the loop.
            playProgressHandler.sendEmptyMessageDelayed(100, 10);
            VoiceSoundEffectActivity.this.updatePlayProgress();
        }
    };

    // 离开界面时是否通知服务，打开文件选择器时为false
    private boolean isActive = true;

    /**
     * Set only in onServiceConnected, so it stays null until the first bind completes.
     */
    LocalService localService; // 服务实例

    /**
     * Guards unbindLocalService so unbindService is called only after a connection was made.
     */
    private boolean serviceBound; // 服务是否已绑定

    // 服务建立连接回调
    ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the LocalBinder and stops its ear-return while this screen is
        // visible.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BaseLocalService.LocalBinder binder = (BaseLocalService.LocalBinder) service;
            localService = (LocalService) binder.getService();
            serviceBound = true;
            LogUtil.info("VoiceSoundEffectActivity", "onServiceConnected");
            localService.stopSelfEarback();
        }

        // Called only when the service connection is lost unexpectedly, not on a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            LogUtil.info("VoiceSoundEffectActivity", "onServiceDisconnected");
        }
    };

    /**
     * Display density from the window metrics, refreshed in updateWaveView and passed to the
     * waveform view to scale its heights.
     */
    float screenDensity;
    /**
     * Brings the outcome of the asynchronous ffmpeg import back to the main thread, where the
     * loading indicator and the list can be updated.
     */
    private Handler importHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Success reloads the list, so the new .raw file appears first as the newest file.
                case 0x1001:
                    // 导入成功
                    VoiceSoundEffectActivity.this.dismissLoading();
                    VoiceSoundEffectActivity.this.loadEffectList();
                    break;
                case 0x1002:
                    // 导入失败
                    VoiceSoundEffectActivity.this.dismissLoading();
                    ToastUtil.show("导入失败，ffmpeg failed!");
                    break;
                default:
                    break;
            }
        }
    };

    // 刷新音效列表
    public void loadEffectList() {
        // Rebuilds allEffects in place, which keeps the adapter bound to the same list object, and
        // then refreshes the adapter.
        String effectRawFolder = FileUtil.getEffectRawDir(context);
        LogUtil.info("VoiceSoundEffectActivity", "EffectRawFolder()--->" + effectRawFolder);

        allEffects.clear();
        allEffects.addAll(0, loadEffectsFromDir(effectRawFolder));
        allEffectAdapter.notifyDataSetChanged();
    }

    // 录音文件名（不含扩展名）
    private String recordFileBaseName = "";

    /**
     * Loads the built-in name list before initViews, which also fills both lists from disk and
     * config.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_voice_sound_effect_full);
        context = this;
        effectInitList = getResources().getStringArray(R.array.EFFECT_INIT_LIST);
        // Tells FFmpegKit not to install its handler for SIGXCPU before any session runs.
        FFmpegKitConfig.ignoreSignal(Signal.SIGXCPU);
        // 设置日志级别
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_INFO);
        initViews();
    }

    /**
     * Stops preview playback and the progress loop. The ear-return is restarted only when the
     * screen is left for something other than the file picker.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("VoiceSoundEffectActivity", "VoiceSoundEffectActivity-onPause()->");
        // Unbinding here and binding again in onResume ties the service connection to the visible
        // period.
        unbindLocalService();
        // 停止播放预览音效
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            playProgressHandler.removeMessages(100);
        }

        // 开启耳返时通知服务恢复耳返
        if (ConfigStore.getBoolean(context, "config_myzenia_ear_back", false) && isActive) {
            // isActive is false while the file picker is open, so leaving for the picker does not
            // restart the ear-return.
            localService.startSelfEarback();
        }
    }

    /**
     * Stops the ear-return again on return to this screen, on top of the stop done when the
     * service reconnects.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        localService.stopSelfEarback();
    }

    /**
     * isActive is reset here because returning from the file picker also resumes this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        bindLocalService();
    }

    /**
     * Routes the back arrow, start recording, stop recording and import buttons by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            // The recording panels are shown before the check, so a second tap while recording
            // only shows the panels again.
            case R.id.ll_add_record:// 录制音效
                addRecordLayout.setVisibility(View.INVISIBLE);
                changingRecordLayout.setVisibility(View.VISIBLE);
                changingFullLayout.setVisibility(View.VISIBLE);
                if (audioRecorder != null && audioRecorder.isRecording) {
                    break;
                }
                LogUtil.info("VoiceSoundEffectActivity", "录音中...");
                // 初始化录音
                if (initRecorder()) {
                    // 开始录制
                    startRecording();
                    // The 30 second countdown stops the recording by itself if the stop button is
                    // not pressed.
                    startRecordCountdown();
                    recordingTimeView.setVisibility(View.VISIBLE);
                    // 缩略图显示位置切换
                    waveSurfaceView.setVisibility(View.VISIBLE);
                    waveformView.setVisibility(View.INVISIBLE);
                    // 停止播放预览音效
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        playProgressHandler.removeMessages(100);
                    }
                }
                break;
            // Manual stop does the same as the countdown's onFinish: it cancels the timer, stops
            // the recorder, asks for a name and loads the new recording.
            case R.id.ll_stop_record:// 停止录音
                addRecordLayout.setVisibility(View.VISIBLE);
                changingRecordLayout.setVisibility(View.GONE);
                changingFullLayout.setVisibility(View.GONE);
                LogUtil.info("VoiceSoundEffectActivity", "停止录音");
                if (recordCountDownTimer != null) {
                    recordCountDownTimer.cancel();
                    recordingTimeView.setVisibility(View.GONE);
                }
                if (audioRecorder != null) {
                    audioRecorder.Stop();
                    audioRecorder = null;
                }
                // The naming dialog is shown before the recorded .wav is loaded, and its buttons
                // rename or copy the files under recordFileBaseName.
                showEditNameDialog();
                onRecordingStopped();

                break;
            case R.id.ll_add_bgm:// 导入音效
                // The storage permission check runs only above API 29 (Android Q). If it fails,
                // the picker is not opened.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (!PermissionHelper.checkStoragePermission(this)) {
                        return;
                    }
                }
                // Marks this as a planned leave, so onPause does not restart the ear-return while
                // the picker is in front.
                isActive = false;
                // 弹出文件管理器，选择需要导入的音效文件
                LFilePicker builder = new LFilePicker();
                // Set up as a single-choice picker starting at the primary external storage root.
                // The result comes back in onActivityResult with requestCodeSelectFile.
                builder.withActivity(this);
                // 添加参数
                builder.withRequestCode(requestCodeSelectFile);
                builder.withTitleStyle(R.style.TextStyle);
                builder.withTheme(R.style.AppTheme);
                builder.withTitle("文件选择");
                builder.withMutilyMode(false);
                builder.withMaxNum(1);
                builder.withStartPath("/storage/emulated/0");
                builder.withNotFoundBooks("至少选择一个文件");
                builder.withIsGreater(false);
                // Size bound of 64 MiB, that is 67,108,864 bytes.
                builder.withFileSize(64L * 1024 * 1024);
                builder.withChooseMode(true);
                builder.withFileFilter(new String[]{".wav", ".mp3"});
                builder.start();
                break;
            default:
                break;
        }
    }

    // 录音结束弹框
    private void showEditNameDialog() {
        // A new dialog is built on every call, so showSaveDialog's cancel can reopen it with a
        // fresh default name.
        editNameDialog = new Dialog(context);
        editNameDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        editNameDialog.setContentView(R.layout.dialog_sound_effect_edit);
        editNameDialog.setTitle(null);
        editNameDialog.setCancelable(false);//按下手机回退键Dialog不消失
        editNameDialog.setCanceledOnTouchOutside(false);//点击屏幕其他区域，Dialog不消失

        // The suggested name adds month, day and time to the base text, for example 0315-14:02:09
        // on 15 March at 14:02:09.
        String dateText = new SimpleDateFormat("MMdd-HH:mm:ss").format(new Date());

        EditText editText = (EditText) editNameDialog.findViewById(R.id.et_filename);
        editText.setText("原创音效" + dateText);


        ((Button) editNameDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNameDialog.dismiss();
            }
        });

        ((Button) editNameDialog.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            // Confirm rejects an empty name, sends names that already exist in the effect folder
            // to showSaveDialog, and otherwise renames the recording to the typed name and copies
            // it into the effect folders.
            @Override
            public void onClick(View v) {
                String filename = editText.getText().toString();
                // Only the empty string is rejected; a name made only of spaces passes this check.
                if (TextUtils.isEmpty(filename)) {
                    ToastUtil.show("请输入音效名称");
                    return;
                }
                // The name check compares against the .raw files in the main effect folder, not
                // the recording folder.
                String effectRawFolder = FileUtil.getEffectRawDir(VoiceSoundEffectActivity.this.context);
                File[] files = new File(effectRawFolder).listFiles();
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }

                    @Override
                    public int compare(File f1, File f2) {
                        long diff = f1.lastModified() - f2.lastModified();
                        if (diff > 0)
                            return 1;
                        else if (diff == 0)
                            return 0;
                        else
                            return -1;
                    }

                });
                // 已存在同名音效时，改为弹出保存确认框
                boolean existSameName = false;
                // A name matches only when the file name equals the typed name plus ".raw";
                // directories are skipped.
                for (File f : files) {
                    if (f.isDirectory()) continue;
                    String name = f.getName();
                    if (name.equals(filename + ".raw")) {
                        existSameName = true;
                    }
                }
                if (existSameName) {
                    VoiceSoundEffectActivity.this.showSaveDialog();
                    editNameDialog.dismiss();
                    return;
                }

                // 修改名字并保存
                File oldRawFile = new File(FileUtil.getRecordEffectRawDir(context)
                        + File.separator + recordFileBaseName + ".raw");
                // The recording is renamed inside the record folders first, so both copies below
                // read the new name.
                File newRawFile = new File(FileUtil.getRecordEffectRawDir(context)
                        + File.separator + filename + ".raw");
                // The return value of renameTo is not checked; if the rename fails, the copy below
                // fails to open its source and "保存失败" is shown.
                oldRawFile.renameTo(newRawFile);

                // 修改名字并保存
                File oldWaveFile = new File(FileUtil.getRecordEffectWaveDir(context)
                        + File.separator + recordFileBaseName + ".wav");
                File newWaveFile = new File(FileUtil.getRecordEffectWaveDir(context)
                        + File.separator + filename + ".wav");
                oldWaveFile.renameTo(newWaveFile);

                // The && means the .wav is copied only when the .raw copy succeeded, and success
                // is reported only when both copies succeeded.
                if (copyFile(FileUtil.getRecordEffectRawDir(context)
                        + File.separator + filename + ".raw", FileUtil.getEffectRawDir(context) + File.separator + filename + ".raw")
                        && copyFile(FileUtil.getRecordEffectWaveDir(context)
                        + File.separator + filename + ".wav", FileUtil.getEffectWaveDir(context) + File.separator + filename + ".wav")) {
                    ToastUtil.show("保存成功，新音效已置顶");
                } else {
                    ToastUtil.show("保存失败");
                }
                editNameDialog.dismiss();
                // 刷新音效列表
                VoiceSoundEffectActivity.this.loadEffectList();
            }
        });
        editNameDialog.show();

        // Window layout is applied after show(), with the same steps as the other two dialogs.
        Window dialogWindow = editNameDialog.getWindow();

        // The transparent window background leaves only the layout's own drawing visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager m = dialogWindow.getWindowManager();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        Display d = m.getDefaultDisplay();
        // Width is 80% of the default display width, for example 864 px on a 1080 px wide screen;
        // the height is left as set by the layout.
        lp.width = (int) (d.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);
    }

    // 音效名称已存在时的保存弹框
    private void showSaveDialog() {
        // Shown when the typed name already exists. Confirm keeps the recording under its original
        // base name, and cancel goes back to naming.
        saveDialog = new Dialog(context);
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setContentView(R.layout.dialog_sound_effect_two);
        saveDialog.setTitle(null);
        saveDialog.setCancelable(false);//按下手机回退键Dialog不消失
        saveDialog.setCanceledOnTouchOutside(false);//点击屏幕其他区域，Dialog不消失


        ((Button) saveDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            // Cancel goes back to the naming dialog so a different name can be typed.
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                showEditNameDialog();
            }
        });

        ((Button) saveDialog.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy uses recordFileBaseName, not the typed name, so the file that already
                // exists under the typed name stays untouched.
                if (copyFile(FileUtil.getRecordEffectRawDir(context)
                        + File.separator + recordFileBaseName + ".raw", FileUtil.getEffectRawDir(context) + File.separator + recordFileBaseName + ".raw")
                        && copyFile(FileUtil.getRecordEffectWaveDir(context)
                        + File.separator + recordFileBaseName + ".wav", FileUtil.getEffectWaveDir(context) + File.separator + recordFileBaseName + ".wav")) {
                    ToastUtil.show("保存成功，新音效已置顶");
                } else {
                    ToastUtil.show("保存失败");
                }
                saveDialog.dismiss();
                // 刷新音效列表
                VoiceSoundEffectActivity.this.loadEffectList();
            }
        });
        saveDialog.show();

        Window dialogWindow = saveDialog.getWindow();

        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager m = dialogWindow.getWindowManager();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        Display d = m.getDefaultDisplay();
        lp.width = (int) (d.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);
    }

    /**
     * A recording still running when the screen closes is stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen goes ends with it.
        if (recordCountDownTimer != null) {
            recordCountDownTimer.cancel();
        }
        if (audioRecorder != null) {
            audioRecorder.Stop();
            audioRecorder = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker does nothing.
        if (resultCode == Activity.RESULT_OK) {
            // The picker was set up for one file, so only the first entry of the "paths" list is
            // imported.
            if (requestCode == requestCodeSelectFile) {
                LogUtil.info("VoiceSoundEffectActivity", "REQUESTCODE_FROM_FRAGMENT1---->");
                // The picker returns the chosen paths as a string list extra under "paths".
                ArrayList<String> paths = data.getStringArrayListExtra("paths");
                importEffectFile(paths.get(0));
            }
            // A result from the list-management request only triggers a reload from disk.
            if (requestCode == requestCodeManageList) {
                LogUtil.info("VoiceSoundEffectActivity", "REQUESTCODE_FROM_FRAGMENT2---->");
                loadEffectList();
            }
        }
    }

    /*
    开始录制
     */
    void startRecording() {
        // 开始录制
        // 保存音频文件名称
        Date date = new Date();
        // The base name holds only month and day, so two recordings made on the same day share one
        // base name, for example "原创音效0315".
        recordFileBaseName = "原创音效" + new SimpleDateFormat("MMdd", Locale.ENGLISH).format(date);
        // A new WaveCanvas is made per recording; both stop paths set the field back to null, and
        // the click handler tests it to see whether a recording is running.
        audioRecorder = new WaveCanvas();
        // The baseline is half the surface height, so the recorded waveform is drawn around the
        // vertical centre.
        audioRecorder.baseLine = waveSurfaceView.getHeight() / 2;
        // Hands the AudioRecord from initRecorder, its buffer size, the surface to draw on, the
        // base name and the raw and wav output folders to the recorder, with a callback that
        // ignores every message.
        audioRecorder.Start(audioRecord, recordBufferSize, waveSurfaceView, recordFileBaseName,
                FileUtil.getRecordEffectRawDir(context), FileUtil.getRecordEffectWaveDir(context), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return true;
                    }
                });
    }

    // 录制完成处理
    private void onRecordingStopped() {
        // Loads the new .wav for display and then reloads the effect list from the main effect
        // folder.
        loadRecordedFile();
        loadEffectList();
    }

    /*
    录音结束，加载wav文件
     */
    private void loadRecordedFile() {
        // 等文件写入完毕
        try {
            // This runs on the main thread from the click handler or the timer, so the screen is
            // blocked for the 300 ms wait.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 加载录制的wav文件并显示波形缩略图
        mFile = new File(FileUtil.getRecordEffectWaveDir(context)
                + File.separator + recordFileBaseName + ".wav");
        LogUtil.info("VoiceSoundEffectActivity", "mFile.getAbsolutePath()=" + mFile.getAbsolutePath());
        // openingFile is set before the thread starts, and the thread checks it before posting the
        // UI update.
        openingFile = true;
        // Decoding runs on a plain thread because SoundFile.create reads and parses the whole
        // file.
        mLoadThread = new Thread() {
            @Override
            public void run() {
                try {
                    // A null result or any exception ends the thread with no UI change, so the
                    // previous waveform and player stay in place.
                    loadedSoundFile = SoundFile.create(mFile.getAbsolutePath(), null);
                    if (loadedSoundFile == null) {
                        return;
                    }
                    audioPlayer = new SamplePlayer(loadedSoundFile);
                } catch (final Exception e) {
                    e.printStackTrace();
                    return;
                }
                // On success the UI thread draws the new waveform and swaps the live recording
                // surface for the static waveform view; playback is not started.
                if (openingFile) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            updateWaveView();
                            // 缩略图显示位置切换
                            waveSurfaceView.setVisibility(View.INVISIBLE);
                            waveformView.setVisibility(View.VISIBLE);
                        }
                    };
                    VoiceSoundEffectActivity.this.runOnUiThread(runnable);
                }
            }
        };
        mLoadThread.start();
    }

    // 复制文件
    public static boolean copyFile(String oldPathName, String newPathName) {
        // try-with-resources closes both streams, even when the copy fails part way.
        try (InputStream inStream = new FileInputStream(oldPathName); //读入原文件
             FileOutputStream fs = new FileOutputStream(newPathName)) {
            int byteread;
            byte[] buffer = new byte[1024];
            // Copies in 1024 byte chunks until read returns -1 at end of file. Any exception, such
            // as a missing source, makes the method return false.
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shared by loadRecordedFile and loadSoundFile; each call replaces the file, the thread and
     * the opening flag.
     */
    File mFile;
    Thread mLoadThread;
    /**
     * Set to true before each load thread starts; the thread posts its UI update only while it is
     * true.
     */
    boolean openingFile;

    // 重新加载现有音效文件
    private void loadSoundFile(File soundFile) {
        // Called from a worker thread started for the play button. It decodes on yet another
        // thread and then plays on the UI thread.
        mFile = soundFile;
        openingFile = true;
        mLoadThread = new Thread() {
            @Override
            public void run() {
                try {
                    loadedSoundFile = SoundFile.create(mFile.getAbsolutePath(), null);
                    if (loadedSoundFile == null) {
                        return;
                    }
                    audioPlayer = new SamplePlayer(loadedSoundFile);
                } catch (final Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Once decoding succeeds, the UI thread draws the waveform, hides the loading
                // indicator shown by the play button, and plays from pixel 0.
                if (openingFile) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            updateWaveView();
                            LogUtil.info("VoiceSoundEffectActivity", "finishOpeningSoundFile-->");
                            dismissLoading();
                            // Position 0 is in waveform pixels, so preview starts at the beginning
                            // of the file.
                            startPlayback(0);
                        }
                    };
                    VoiceSoundEffectActivity.this.runOnUiThread(runnable);
                }
            }
        };
        mLoadThread.start();
    }

    // 波形图读取完毕后处理
    private void updateWaveView() {
        // Gives the decoded file to the waveform view, then recomputes its heights for the current
        // screen density.
        waveformView.setSoundFile(loadedSoundFile);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;
        waveformView.recomputeHeights(screenDensity);
    }

    // 开始播放
    private synchronized void startPlayback(int position) {
        // Nothing plays until a load thread has made a player; a call before that returns at once.
        if (audioPlayer == null) {
            return;
        }

        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            playProgressHandler.removeMessages(100);
        }
        // The argument is a waveform pixel position, and the view converts it to milliseconds;
        // playbackLength becomes the total length in milliseconds.
        playbackStart = waveformView.pixelsToMillisecs(position);
        playbackLength = waveformView.pixelsToMillisecsTotal();
        // On completion the cursor is cleared with -1, the labels are updated one last time, the
        // loop is stopped and the list is enabled again, undoing the disable done by the play
        // button.
        audioPlayer.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                waveformView.setPlayback(-1);
                updatePlayProgress();
                playProgressHandler.removeMessages(100);
                allEffectList.setEnabled(true);
                Toast.makeText(getApplicationContext(), "播放完成", Toast.LENGTH_LONG)
                        .show();
            }
        });
        audioPlayer.seekTo(playbackStart);
        audioPlayer.start();
        // One message with what 100 starts the self-rescheduling progress loop in
        // playProgressHandler.
        Message message = new Message();
        message.what = 100;
        playProgressHandler.sendMessage(message);
    }

    /**
     * Formats milliseconds as minutes and seconds, for example 75000 gives "01:15". Lengths of an
     * hour or more wrap, since the pattern has no hour field.
     */
    @SuppressLint("SimpleDateFormat")
    String formatTime(int milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // Formatting in GMT stops the device time zone from shifting the elapsed time shown.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(milliseconds));
    }

    /**
     * Runs every 10 ms while playing. It shows elapsed and total time, moves the cursor, and
     * pauses the player and stops the loop once the position reaches the total length.
     */
    private void updatePlayProgress() {
        String totalStr = formatTime(playbackLength);
        totalTimeView.setText(totalStr);
        int time = audioPlayer.getCurrentPosition();
        String timeStr = formatTime(time);
        playTimeView.setText(timeStr);
        // The current millisecond position is mapped back to a pixel so the cursor matches the
        // waveform's scale.
        int playbackCurrentPos = waveformView.millisecsToPixels(time);
        waveformView.setPlayback(playbackCurrentPos);
        // The finish flag goes to the view as 1 at or past the end and as 0 before it, and the
        // view is then invalidated to redraw.
        if (time >= playbackLength) {
            waveformView.setPlayFinish(1);
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                    playProgressHandler.removeMessages(100);
                }
            }
        } else {
            waveformView.setPlayFinish(0);
        }
        waveformView.invalidate();
    }

    //初始化录音数据
    public boolean initRecorder() {
        // Computes the minimum buffer for 48000 Hz mono 16-bit PCM capture from the microphone.
        recordBufferSize = AudioRecord.getMinBufferSize(48000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);//计算最小缓冲区
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, recordBufferSize);//创建AudioRecord对象
        // The caller starts recording only when this returns true, that is when the device
        // accepted the requested configuration.
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    // 刷新已选音效列表
    private void refreshSelectList() {
        // Rebuilds selectedEffects from the stored JSON, so the screen matches the config and not
        // earlier in-memory edits.
        LogUtil.info("VoiceSoundEffectActivity", "refreshSelectFiles--->");
        // 解析配置中已选音效列表
        List<EffectBeans> temps;
        String effectListJson = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        // A missing or empty "effectlist" value gives an empty list instead of a parse.
        if (!TextUtils.isEmpty(effectListJson)) {
            Type type = new TypeToken<List<EffectBeans>>() {
            }.getType();
            temps = new Gson().fromJson(effectListJson, type);
        } else {
            temps = new ArrayList<EffectBeans>();
        }
        LogUtil.info("VoiceSoundEffectActivity", "-->temps=" + temps.size());
        // Clearing and refilling keeps the adapter's list object the same, so notifyDataSetChanged
        // is enough.
        selectedEffects.clear();
        selectedEffects.addAll(0, temps);

        // 刷新显示
        selectEffectAdapter.notifyDataSetChanged();
    }

    /**
     * Lists the .raw effects in a folder, newest first. An empty path, a missing folder or a
     * listing that returns null gives an empty list.
     */
    public List<EffectBeans> loadEffectsFromDir(String effectsDirPath) {
        List<EffectBeans> listEffects = new ArrayList<>();
        if (TextUtils.isEmpty(effectsDirPath)) {
            return listEffects;
        }

        File dir = new File(effectsDirPath);
        if (dir.exists() && dir.isDirectory() && dir.listFiles() != null) {
            File[] files = dir.listFiles();
            //新增对文件的时间排序
            Arrays.sort(files, new Comparator<File>() {
                // Orders files by last-modified time, oldest first, using the sign of the
                // difference so a large gap cannot overflow an int.
                @Override
                public boolean equals(Object obj) {
                    return true;
                }

                @Override
                public int compare(File f1, File f2) {
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0)
                        return 1;
                    else if (diff == 0)
                        return 0;
                    else
                        return -1;
                }

            });
            // Directories and any name without ".raw" in it are skipped.
            for (File file : files) {
                if (file.isDirectory()) continue;
                if (!file.getName().contains(".raw")) continue;
                EffectBeans effect = new EffectBeans();
                String filePath = file.getPath();
                // The name is taken from the path without its last extension and after the last
                // '/', for example "/data/fx/clap.raw" gives "clap".
                filePath = filePath.substring(0, filePath.lastIndexOf("."));
                effect.file = file;
                effect.filePath = file.getPath();
                effect.fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                // Inserting each file at index 0 reverses the oldest-first sort: files dated 1, 2
                // and 3 end up as 3, 2, 1, so the newest effect is listed first.
                listEffects.add(0, effect);
            }
        }
        return listEffects;
    }

    /**
     * Checks the picked file, then converts it to raw PCM in the effect folder with ffmpeg in the
     * background; the outcome arrives through importHandler.
     */
    private void importEffectFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    String originalFileName = file.getName();
                    // A name with a space is rejected before any conversion.
                    if (originalFileName.indexOf(" ") != -1) {// 初步检查文件名是否含有空格
                        ToastUtil.show("导入失败，文件名不能含有空格!");
                        return;
                    }
                    // Cuts the name at the last dot, so "song.v2.mp3" becomes "song.v2".
                    originalFileName = originalFileName.substring(0, originalFileName.lastIndexOf("."));
                    LogUtil.debug("VoiceSoundEffectActivity", "originalFileName=" + originalFileName);
                    // Compares the stripped name with every loaded effect name; a match fails the
                    // import only after the duration check below.
                    boolean hasExistEffect = false;
                    for (int i = 0; i < allEffects.size(); i++) {
                        if (allEffects.get(i).fileName.equals(originalFileName)) {
                            hasExistEffect = true;
                        }
                    }

                    // 播放器检查时长是否过长
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    // MediaPlayer is prepared synchronously on the main thread only to read the
                    // duration, and then released.
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mediaPlayer.prepare();
                    long durationMillis = mediaPlayer.getDuration(); //音频时间
                    mediaPlayer.release();
                    // Whole seconds by integer division: 59,999 ms gives 59 and is accepted, while
                    // 60,000 ms gives 60 and is rejected.
                    long duration = durationMillis / 1000;
                    if ((int) duration >= 60) {
                        ToastUtil.show("导入失败，该文件时长过长 (需要小于60秒)");
                        return;
                    }

                    // A duplicate name is reported after the duration check, so a long file with a
                    // duplicate name shows only the duration message.
                    if (hasExistEffect) {
                        ToastUtil.show("导入失败，该文件名已存在");
                    } else {
                        // The output goes straight into the main effect folder under the stripped
                        // name, which is the folder loadEffectList scans.
                        File rawFile = new File(FileUtil.getEffectRawDir(context), originalFileName + ".raw");
                        // The output is mono, 48000 Hz, signed 16-bit little-endian raw PCM, and
                        // -y overwrites it. This is the format pcmToWav is later given.
                        // Each path is one argument, spaces and all.
                        String[] ffmpegCommand = {"-y", "-i", file.getAbsolutePath(), "-acodec", "pcm_s16le", "-f", "s16le", "-ac", "1", "-ar", "48000", rawFile.getAbsolutePath()};
                        Log.e("VoiceSoundEffectActivity", "ffmpegCommand=" + TextUtils.join(" ", ffmpegCommand));
                        this.showLoading("loading");
                        // The completion callback runs off the main thread, so it only sends a
                        // message to importHandler for the UI work.
                        FFmpegKit.executeWithArgumentsAsync(ffmpegCommand, new FFmpegSessionCompleteCallback() {
                            @Override
                            public void apply(FFmpegSession session) {
                                session.getState();
                                // CALLED WHEN SESSION IS EXECUTED
                                if (session.getReturnCode().isValueSuccess()) {
                                    ToastUtil.show("导入成功，新音效已置顶");
                                    // 0x1001 makes the handler close the loading indicator and
                                    // reload the list; 0x1002 closes it and shows the ffmpeg
                                    // failure message.
                                    importHandler.sendEmptyMessage(0x1001);
                                } else {
                                    importHandler.sendEmptyMessage(0x1002);
                                }
                            }
                        }, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show("导入失败");
                }
            }
        }
    }

    /**
     * Looks up the views, wires the click listeners and adapters, and then loads the selected list
     * from config and the full list from disk.
     */
    private void initViews() {
        //初始化录制波形布局
        waveSurfaceView = (WaveSurfaceView) findViewById(R.id.wavesfv);
        // The recording surface is optional in the layout; every other view found here is used
        // without a null check.
        if (waveSurfaceView != null) {
            waveSurfaceView.setLine_off(42);
            // Putting the surface on top with a transparent pixel format lets the live waveform
            // draw over the layout with a see-through background.
            waveSurfaceView.setZOrderOnTop(true);
            waveSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }

        //初始化play波形图
        waveformView = (WaveformView) findViewById(R.id.waveview);
        waveformView.setLine_offset(42);

        backView = (ImageView) findViewById(R.id.iv_back);
        backView.setOnClickListener(this);

        //初始化play波形图
        waveformView = (WaveformView) findViewById(R.id.waveview);
        waveformView.setLine_offset(42);

        playTimeView = (TextView) findViewById(R.id.tv_play_time);
        totalTimeView = (TextView) findViewById(R.id.tv_total_time);

        // The full-screen overlay gets this activity as click listener, but onClick has no case
        // for its id, so taps on it do nothing.
        changingFullLayout = (FrameLayout) findViewById(R.id.fl_changing_full);
        changingFullLayout.setOnClickListener(this);
        changingFullLayout.setVisibility(View.GONE);

        changingRecordLayout = (FrameLayout) findViewById(R.id.fl_changing_record);
        changingRecordLayout.setVisibility(View.GONE);
        stopRecordLayout = (LinearLayout) findViewById(R.id.ll_stop_record);
        stopRecordLayout.setOnClickListener(this);
        recordingTimeView = (TextView) findViewById(R.id.tv_recording_time);

        addRecordLayout = (LinearLayout) findViewById(R.id.ll_add_record);
        addRecordLayout.setOnClickListener(this);
        addBgmLayout = (LinearLayout) findViewById(R.id.ll_add_bgm);
        addBgmLayout.setOnClickListener(this);

        // 加载所有音效文件
        allEffectList = (RecyclerView) findViewById(R.id.recycler_alllist);
        // A one-column grid lays the full list out as a single vertical column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
        allEffectList.setLayoutManager(gridLayoutManager);
        allEffectAdapter = new AllEffectAdapter(allEffects);
        // Row taps either add the effect to the selected list or load and preview it.
        allEffectAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.ll_bgm_name:// 选择音效
                        // The selected list is checked by file name, so an effect already chosen
                        // under the same name is refused.
                        EffectBeans effect = allEffects.get(position);
                        boolean exist = false;
                        for (int i = 0; i < selectedEffects.size(); i++) {
                            if (selectedEffects.get(i).fileName.equals(effect.getFileName())) {
                                exist = true;
                            }
                        }
                        if (exist) {
                            ToastUtil.show("该文件名已存在");
                            return;
                        }


                        // 音效最大限制数量
                        maxSelectedCount = getResources().getInteger(R.integer.MAX_SELECTED_EFFECT_NUM);
                        // The limit is read again from resources on each tap before the effect is
                        // put at the head of the list and saved to config.
                        if (selectedEffects.size() <= maxSelectedCount) {
                            selectedEffects.add(0, effect);
                            selectEffectAdapter.notifyDataSetChanged();
                            addSharedPreferences(effect);
                        } else {
                            ToastUtil.show("列表已满");
                        }
                        break;
                    case R.id.ll_bgm_play:// 播放音效
                        //显示加载图标
                        showLoading("加载中");
                        // 停止正在播放音效
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            // Any preview already playing is paused, and the list is disabled
                            // until the new preview completes.
                            audioPlayer.pause();
                            playProgressHandler.removeMessages(100);
                        }
                        // 禁止切换正在播放音效
                        allEffectList.setEnabled(false);

                        // 放入线程池发送到队列中
                        MyApp.getInstance().getAppExecutors().getNetworkIO().execute(new Runnable() {
                            // loadEffectWaveform may convert PCM to WAV, so it runs on the app's
                            // executor rather than on the main thread.
                            @Override
                            public void run() {
                                loadEffectWaveform(position);
                            }
                        });
                        break;
                }

            }
        });
        // A long press on the play area of a row offers deletion unless the effect is a built-in
        // one.
        allEffectAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.ll_bgm_play:// 长按删除音效
                        EffectBeans effect = allEffects.get(position);
                        boolean canRemove = true;
                        // 内置音效不可删除
                        for (int i = 0; i < effectInitList.length; i++) {
                            // Built-in names are compared without their extension, for example a
                            // resource entry "rain.raw" blocks deleting "rain".
                            if (FileUtil.removeExtension(effectInitList[i]).equals(effect.getFileName())) {
                                ToastUtil.show("暂不支持删除默认音效");
                                canRemove = false;
                                break;
                            }
                        }
                        if (canRemove) {
                            showDeleteDialog(effect);
                        }
                        break;
                }
                return true;
            }
        });
        allEffectList.setAdapter(allEffectAdapter);

        // 已选中
        selectEffectList = (RecyclerView) findViewById(R.id.recycler_selectlist);
        // Vertical scrolling is turned off for the selected list, so it shows only the rows its
        // layout gives it room for.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        selectEffectList.setLayoutManager(linearLayoutManager);
        selectEffectAdapter = new SelectEffectAdapter(selectedEffects);
        // The delete icon on a selected row removes it from the stored JSON and from the on-screen
        // list.
        selectEffectAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.iv_delete:// 至少保留5个已选音效
                        // The count comes from the stored JSON: with 6 entries a removal is
                        // allowed and leaves 5, while with 5 or fewer it is refused with a toast.
                        if (countSavedEffects() <= 5) {
                            ToastUtil.show(getResources().getString(R.string.toast_select));
                            break;
                        }
                        // 已选中音效列表
                        EffectBeans effectBeans = selectedEffects.get(position);
                        // The stored list is changed first, then the same object is removed from
                        // the in-memory list.
                        removeSharedPreferences(effectBeans);
                        selectedEffects.remove(effectBeans);
                        selectEffectAdapter.notifyDataSetChanged();
                        break;
                }

            }
        });
        selectEffectList.setAdapter(selectEffectAdapter);

        // 刷新已选音效列表
        refreshSelectList();

        // 加载所有音效文件
        loadEffectList();
    }

    // 删除音效弹框
    private void showDeleteDialog(EffectBeans effect) {
        // Confirm deletes the effect's files, drops it from the stored selected list and reloads
        // both lists; cancel only closes the dialog.
        deleteDialog = new Dialog(context);
        deleteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.dialog_delete);
        deleteDialog.setTitle(null);
        deleteDialog.setCancelable(false);//按下手机回退键Dialog不消失
        deleteDialog.setCanceledOnTouchOutside(false);//点击屏幕其他区域，Dialog不消失

        //添加标题
        TextView titleTextView = (TextView) deleteDialog.findViewById(R.id.tv_title);
        // The title names the effect that confirm will delete.
        titleTextView.setText("确定要删除 " + effect.getFileName() + " 吗？");

        ((Button) deleteDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        ((Button) deleteDialog.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files are removed before the config entry, and both lists are rebuilt from disk
                // and config afterwards.
                deleteDialog.dismiss();
                removeEffect(effect);
                removeSharedPreferences(effect);
                loadEffectList();
                refreshSelectList();
            }
        });
        deleteDialog.show();

        Window dialogWindow = deleteDialog.getWindow();

        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager m = dialogWindow.getWindowManager();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        android.view.Display d = m.getDefaultDisplay();
        lp.width = (int) (d.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Deletes the effect's .raw and .wav in both the effect and record folders, but only when the
     * main .raw exists.
     */
    private void removeEffect(EffectBeans effect) {
        LogUtil.info("VoiceSoundEffectActivity", "remove->" + effect.getFileName());
        // 删除音效文件
        File audio_raw = new File(FileUtil.getEffectRawDir(context), effect.getFileName() + ".raw");
        File audio_wav = new File(FileUtil.getEffectWaveDir(context), effect.getFileName() + ".wav");
        File record_audio_raw = new File(FileUtil.getRecordEffectRawDir(context), effect.getFileName() + ".raw");
        File record_audio_wav = new File(FileUtil.getRecordEffectWaveDir(context), effect.getFileName() + ".wav");
        // File.delete on a file that is not there just returns false, so the other three deletes
        // need no check of their own.
        if (audio_raw.exists()) {
            audio_raw.delete();
            audio_wav.delete();
            record_audio_raw.delete();
            record_audio_wav.delete();
        }
    }

    // 增加本地音效记录
    private void addSharedPreferences(EffectBeans effect) {
        // Puts the effect at the head of the stored JSON list unless it is already there.
        LogUtil.info("VoiceSoundEffectActivity", "add->");
        // 音效文件加入到配置类中
        List<EffectBeans> temps;
        String effect_list = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        if (!TextUtils.isEmpty(effect_list)) {
            Type type = new TypeToken<List<EffectBeans>>() {
            }.getType();
            temps = new Gson().fromJson(effect_list, type);
            LogUtil.info("VoiceSoundEffectActivity", "temps=" + temps.size());
        } else {
            temps = new ArrayList<EffectBeans>();
        }
        // contains uses EffectBeans equality, and the JSON is written back only when an entry was
        // added.
        if (!temps.contains(effect)) {
            temps.add(0, effect);
            String json = new Gson().toJson(temps);
            ConfigStore.putString(getApplicationContext(), "effectlist", json);
        }
    }

    /**
     * Counts the entries in the stored "effectlist" JSON; only the size of the parsed list is
     * used.
     */
    private int countSavedEffects() {
        List<BackGroundBeans> backGroundBeans;
        String effect_list = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        if (!TextUtils.isEmpty(effect_list)) {
            Type type = new TypeToken<List<BackGroundBeans>>() {
            }.getType();
            backGroundBeans = new Gson().fromJson(effect_list, type);
        } else {
            backGroundBeans = new ArrayList<>();
        }

        // An empty or missing value counts as 0.
        return backGroundBeans.size();
    }

    // 删除当前选择的音效
    private void removeSharedPreferences(EffectBeans effect) {
        // Removes entries whose file name matches and writes the list back, even when nothing
        // matched.
        LogUtil.info("VoiceSoundEffectActivity", "remove->");
        // 删除播放列表
        List<EffectBeans> temps;
        String effect_list = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        if (!TextUtils.isEmpty(effect_list)) {
            Type type = new TypeToken<List<EffectBeans>>() {
            }.getType();
            temps = new Gson().fromJson(effect_list, type);
            LogUtil.info("VoiceSoundEffectActivity", "temps=" + temps.size());
        } else {
            temps = new ArrayList<EffectBeans>();
        }
        // Each match shows a "已删除" toast and is removed from the parsed list.
        for (int i = 0; i < temps.size(); i++) {
            if (temps.get(i).fileName.equals(effect.getFileName())) {
                ToastUtil.show(effect.getFileName() + " 已删除");
                temps.remove(i);
            }
        }
        LogUtil.info("VoiceSoundEffectActivity", "temps=" + temps.size());
        // The stored value is always rewritten, so an empty starting value is saved as an empty
        // JSON array.
        String json = new Gson().toJson(temps);
        ConfigStore.putString(getApplicationContext(), "effectlist", json);
    }

    // 开始录制倒计时
    private void startRecordCountdown() {
        // Runs for 30 seconds with a tick each second, showing the seconds left next to the
        // recording label.
        recordCountDownTimer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds by integer division, for example 29,400 ms left shows as 29.
                long secondsLeft = millisUntilFinished / 1000;
                String second = "";
                if (secondsLeft < 10) {
                    second = "" + secondsLeft;
                } else {
                    second = "" + secondsLeft;
                }
                recordingTimeView.setText(getResources().getText(R.string.custom_recording_txt) + "(" + second + ")");
            }

            // When time runs out, the same steps as the manual stop run: panels reset, recorder
            // stopped, naming dialog shown and recording loaded.
            @Override
            public void onFinish() {
                addRecordLayout.setVisibility(View.VISIBLE);
                changingRecordLayout.setVisibility(View.GONE);
                changingFullLayout.setVisibility(View.GONE);
                // Only this timeout path sets the flag; the manual stop leaves it unchanged.
                recordingFinished = true;
                LogUtil.info("VoiceSoundEffectActivity", "停止录音");
                if (audioRecorder != null) {
                    audioRecorder.Stop();
                    audioRecorder = null;
                }
                showEditNameDialog();
                onRecordingStopped();
            }
        }.start();
    }

    /**
     * 加载音效波形缩略图
     *
     * @param position 当前列表音效索引号
     */
    private void loadEffectWaveform(int position) {
        // Runs on the executor thread started by the play button, with the row index from the time
        // of the tap.
        File file = allEffects.get(position).getFile();
        try {
            String originalFileName = file.getName();
            // The .wav copy is named after the .raw file without its extension, so "clap.raw" maps
            // to "clap.wav" in the effect wave folder.
            originalFileName = originalFileName.substring(0, originalFileName.lastIndexOf("."));
            LogUtil.debug("VoiceSoundEffectActivity", "originalFileName=" + originalFileName);

            File targetFile = new File(FileUtil.getEffectWaveDir(context), originalFileName + ".wav");

            // A .wav made before is reused, so each raw file is converted at most once while its
            // .wav stays in place.
            if (targetFile.exists()) {
                loadSoundFile(targetFile);
            } else {
                // Wraps the raw data as 48000 Hz mono WAV, matching the rate and channel count
                // used for recording and import.
                FileUtil.pcmToWav(file.getAbsolutePath(), targetFile.getAbsolutePath(), 48000, (short) 1);
                loadSoundFile(targetFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定服务
     */
    private void bindLocalService() {
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection result
        // arrives in serviceConnection.
        Intent serviceIntent = new Intent(this, LocalService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解除绑定服务
     */
    private void unbindLocalService() {
        LogUtil.info("VoiceSoundEffectActivity", "unbindService(connection)");
        // serviceBound stays true after unbinding and is cleared only by onServiceDisconnected.
        if (serviceBound)
            unbindService(serviceConnection);
    }
}
