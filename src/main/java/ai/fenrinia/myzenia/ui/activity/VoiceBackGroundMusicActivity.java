/*
 * Screen for managing background tracks: it lists the converted raw audio files, plays a preview
 * of each track's original mp3 or wav, imports new audio through a file picker, keeps a saved
 * selection and cycles a play mode. An import is checked, copied into the mp3 or wav dir and
 * converted by FFmpeg into a raw file, and the list is then rescanned. The saved selection is a
 * JSON list in ConfigStore under "backgroundlist", and selectedBgmList shows it minus its first
 * BGM_HIDE_ITEM_NUM entries. Each preview creates a fresh MediaPlayer that drives a one-second
 * progress loop and an FFT Visualizer feeding audioView. The activity binds LocalService in
 * onResume, which calls stopSelfEarback, and unbinds in onPause, which may call startSelfEarback.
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
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.myzenia.ui.adapter.AllBgmAdapter;
import ai.fenrinia.myzenia.ui.adapter.SelectBgmAdapter;
import ai.fenrinia.myzenia.visualizer.AudioView;
import ai.fenrinia.usb.service.BaseLocalService;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Signal;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements OnClickListener so that onClick handles the back icon, the play mode toggle and the
 * add button, all three registered in initViews.
 */
public class VoiceBackGroundMusicActivity extends BaseActivity implements View.OnClickListener {

    private static final String Tag = "VoiceBackGroundMusicActivity";

    public Context context;

    private ImageView backIcon;
    private Visualizer mVisualizer;
    /**
     * Guards initVisualizer so each player gets at most one Visualizer; playUri clears it for the
     * next player, and a failure in initVisualizer clears it so the next onPrepared tries again.
     */
    private boolean mVisualizerInit = false;
    private AudioView audioView;
    private TextView playTimeText;
    private TextView totalTimeText;

    private TextView playModeText;

    private LinearLayout playModeChangeLayout;
    private LinearLayout playModeListLoopLayout;
    private ImageView playModeListLoopIcon;
    private LinearLayout playModeSingleLoopLayout;
    private ImageView playModeSingleLoopIcon;
    private LinearLayout playModeListLayout;
    private ImageView playModeListIcon;

    private LinearLayout addBgmLayout;

    private RecyclerView allBgmRecycler;

    /**
     * Cleared just before the file picker opens so the onPause it causes skips startSelfEarback;
     * onResume sets it back to true.
     */
    public boolean resumeEnabled = true;

    /**
     * At most one preview player exists at a time: playUri releases the old one before creating
     * the next, and onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by the first press of the back key; preparePlayback checks it so a track that finishes
     * loading after back was pressed is never played. Each tap on a play button clears it.
     */
    private boolean backPressed = false;
    /**
     * Row position of the track last started, -1 before any; together with playingIcon it lets a
     * tap on another row reset the previous row's icon.
     */
    private int playingIndex = -1;
    private ImageView playingIcon = null;

    /**
     * Registered in initVisualizer for both waveform and FFT capture, but only the FFT bytes are
     * passed on, posted through audioView so setWaveData runs on the UI thread.
     */
    private Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, final byte[] bytes, int samplingRate) {
            audioView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }


        @Override
        public void onFftDataCapture(Visualizer visualizer, final byte[] fft, int samplingRate) {
            audioView.post(new Runnable() {
                @Override
                public void run() {
                    audioView.setWaveData(fft);
                }
            });
        }
    };

    private RecyclerView selectListRecycler;

    /**
     * Names from the BGM_INIT_LIST resource; a stored track whose base name matches one of them
     * cannot be deleted by long press.
     */
    private String[] initBgmList;

    /**
     * 存储目录中扫描到的所有伴奏，
     * storageBgmList数据集
     */
    private List<BackGroundBeans> storageBgmList = new ArrayList<>();
    /**
     * Built on storageBgmList itself, so refreshStorageFiles refills that same list instance and
     * notifies the adapter instead of replacing the list.
     */
    private AllBgmAdapter allBgmAdapter;

    private SelectBgmAdapter selectBgmAdapter;

    /**
     * The visible part of the saved selection, filled by refreshSelectFiles and shown by
     * selectBgmAdapter, which holds this same instance.
     */
    private List<BackGroundBeans> selectedBgmList = new ArrayList<>();
    /**
     * Read again from the MAX_SELECTED_BGM_NUM resource on every add.
     */
    private int maxSelectedBgmNum;


    /**
     * Passed to the file picker and matched in onActivityResult to recognise its result.
     */
    private static int importRequestCode = 1000;

    /**
     * Mode 0, 1 or 2; initViews replaces it with the stored config value, and the toggle advances
     * it.
     */
    private int playMode = 1;
    public Dialog deleteDialog;

    public LocalService localService;
    /**
     * Set true in onServiceConnected; it decides whether onPause calls unbindService.
     */
    private boolean bound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initViews looks up views, and initBgmList
        // must be loaded before any long press reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_back_ground_music);
        context = this;
        initBgmList = getResources().getStringArray(R.array.BGM_INIT_LIST);

        // Tells FFmpegKit not to handle SIGXCPU and sets its native log level to info, both before
        // any conversion can start.
        FFmpegKitConfig.ignoreSignal(Signal.SIGXCPU);

        FFmpegKitConfig.setLogLevel(Level.AV_LOG_INFO);
        initViews();
    }


    /**
     * Its callbacks run on the main thread some time after bindService in onResume, not during
     * that call.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            BaseLocalService.LocalBinder binder = (BaseLocalService.LocalBinder) service;
            // The cast requires the binder to be BaseLocalService.LocalBinder and its service a
            // LocalService; anything else throws ClassCastException here.
            localService = (LocalService) binder.getService();
            bound = true;
            LogUtil.info(Tag,"onServiceConnected");
            // Each onResume binds again, so ear-back is paused on every return to the screen.
            localService.stopSelfEarback();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the connection is lost unexpectedly, not after a normal
            // unbindService.
            bound = false;
            LogUtil.info(Tag,"onServiceDisconnected");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for importRequestCode is handled; the picker is set to a single file,
        // so only the first path is imported.
        if (resultCode == Activity.RESULT_OK && requestCode == importRequestCode) {
            LogUtil.info(Tag, "REQUESTCODE_FROM_FRAGMENT1---->");
            List<String> paths = data.getStringArrayListExtra("paths");

            String path = paths.get(0);

            importAudioFile(path);
        }

    }


    @Override
    public void onDestroy() {
        // Pending progress ticks are removed first because each tick reads mediaPlayer, then the
        // Visualizer and the player are released.
        super.onDestroy();
        progressHandler.removeMessages(11);
        if (mVisualizer != null) {
            mVisualizer.release();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_play_mode_change:
                // The mode steps 0, 1, 2, 0: after 2 the increment gives 3, which reaches the else
                // branch and wraps to 0. Each step updates the views and stores the new value
                // under config_backgroundplaymode.
                playMode++;
                if (playMode == 1) {
                    applyPlayMode(1);
                    ConfigStore.putInt(context, "config_backgroundplaymode",1);
                } else if (playMode == 2) {
                    applyPlayMode(2);
                    ConfigStore.putInt(context, "config_backgroundplaymode",2);
                } else {
                    playMode = 0;
                    applyPlayMode(0);
                    ConfigStore.putInt(context, "config_backgroundplaymode",0);
                }
                break;
            case R.id.ll_add_bgm:
                // Above Android 10 the picker opens only once
                // PermissionHelper.checkStoragePermission returns true; otherwise the click ends
                // here.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (!PermissionHelper.checkStoragePermission(this)) {
                        return;
                    }
                }
                //1、打开导入音频页
                resumeEnabled = false;
                // Configured for one .wav or .mp3 file starting at the shared storage root; the
                // size argument is 1024*1024*1024 = 1,073,741,824 bytes.
                LFilePicker filePicker = new LFilePicker();
                filePicker.withActivity(this);
                filePicker.withRequestCode(importRequestCode);
                filePicker.withTitleStyle(R.style.TextStyle);
                filePicker.withTheme(R.style.AppTheme);
                filePicker.withTitle("文件选择");
                filePicker.withMutilyMode(false);
                filePicker.withMaxNum(1);
                filePicker.withStartPath("/storage/emulated/0");
                filePicker.withNotFoundBooks("至少选择一个文件");
                filePicker.withIsGreater(false);
                filePicker.withFileSize(1024L*1024*1024);
                filePicker.withChooseMode(true);
                filePicker.withFileFilter(new String[]{".wav", ".mp3"});
                filePicker.start();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key sets backPressed; the key is then passed to
        // super for its normal handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    backPressed = true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void refreshStorageFiles() {
        // Rebuilds the track list: clear, rescan the raw dir, notify. The list comes out empty
        // when the dir path is empty or the dir cannot be listed.
        String storageFilePath = FileUtil.getBackGroundRawDir(context);
        LogUtil.info(Tag, "refreshStorageFiles()--->" + storageFilePath);
        storageBgmList.clear();
        List<BackGroundBeans> backGroundBeansList = scanStorageBgm(storageFilePath);
        storageBgmList.addAll(backGroundBeansList);
        allBgmAdapter.notifyDataSetChanged();
    }

    /**
     * 导入音频
     *
     * @param filePath
     */
    private void importAudioFile(String filePath) {
        // A null path or a file that no longer exists ends the import with no message.
        if (filePath != null) {
            File originalFile = new File(filePath);
            if (originalFile.exists()) {
                try {
                    String originalFileName = originalFile.getName();
                    // A name with a space is rejected before any conversion.
                    if (originalFileName.indexOf(" ") != -1) {
                        ToastUtil.show("导入失败，文件名不能含有空格!");
                        return;
                    }
                    // A name without a dot makes lastIndexOf return -1. substring then throws, and
                    // the catch below ends the import with a failure toast.
                    originalFileName = originalFileName.substring(0, originalFileName.lastIndexOf("."));
                    LogUtil.verbose(Tag, "originalFileName=" + originalFileName);
                    // Names are compared without extension, so importing song.wav while song.mp3
                    // was already imported is rejected, since both would map to song.raw.
                    boolean exists = false;
                    for (int i = 0; i < storageBgmList.size(); i++) {
                        if (storageBgmList.get(i).fileName.equals(originalFileName)) {
                            exists = true;
                        }
                    }
                    // Duration comes from a throwaway, synchronously prepared player. getDuration
                    // is in ms and integer division truncates, so 10,999 ms gives 10 and is
                    // rejected while 11,000 ms gives 11 and passes. A file the player cannot open
                    // throws and ends in the catch below.
                    MediaPlayer tempPlayer = new MediaPlayer(); //创建MediaPlayer
                    tempPlayer.setDataSource(originalFile.getAbsolutePath());    // 设置数据源
                    tempPlayer.prepare();
                    int duration = (int) (tempPlayer.getDuration() / 1000);
                    tempPlayer.release();
                    //判断时长
                    if (duration <= 10) {
                        ToastUtil.show("导入失败，该文件时长过短 (需要大于10秒)");
                        return;
                    }

                    if (exists) {
                        ToastUtil.show("导入失败，该文件名已存在");
                        return;
                    }

                    // The copy into the mp3 or wav dir is what playStorageBgm later finds by base name. It
                    // runs only once the checks above have passed, so a rejected import leaves the copy of
                    // a track of the same name as it is.
                    String archName = originalFile.getName();
                    // A file that FileUtil treats as neither mp3 nor wav is not copied, but the
                    // conversion below still runs.
                    if(FileUtil.isMp3File(filePath)) {
                        FileUtil.copyFileByPath(filePath, FileUtil.getBackGroundMp3Dir(context)+"/"+archName);
                    }else if(FileUtil.isWavFile(filePath)){
                        FileUtil.copyFileByPath(filePath, FileUtil.getBackGroundWaveDir(context)+"/"+archName);
                    }

                    // The output is the base name plus .raw in the raw dir, the same form
                    // scanStorageBgm reads back.
                    File newFile = new File(FileUtil.getBackGroundRawDir(context), originalFileName + ".raw");
                    // Converts to headerless signed 16-bit little-endian mono PCM at 48 kHz, which
                    // is 96,000 bytes per second. A 60 s track gives 5,760,000 bytes. "-y"
                    // overwrites any existing output. Each path is one argument, spaces and all.
                    String[] ffmpegCmd = {"-y",
                            "-i", originalFile.getAbsolutePath(),
                            "-acodec", "pcm_s16le", "-f", "s16le", "-ac", "1", "-ar", "48000",
                            newFile.getAbsolutePath()};
                    Log.e(Tag, "ffmpegCommand=" + TextUtils.join(" ", ffmpegCmd));
                    // The loading indicator stays up until messageHandler receives REFRESH or
                    // IMPORT_ERROR.
                    showLoading("loading");
                    // Returns at once; the callback fires when the session ends and leaves the
                    // list refresh and the dismissal of the loading indicator to messageHandler.
                    // The two nulls are the log and statistics callbacks.
                    FFmpegKit.executeWithArgumentsAsync(ffmpegCmd, new FFmpegSessionCompleteCallback() {
                        @Override
                        public void apply(final FFmpegSession session) {
                            session.getState();
                            // Success is judged by the session return code alone.
                            if (session.getReturnCode().isValueSuccess()) {
                                ToastUtil.show("导入成功，新音频已置顶");
                                messageHandler.sendEmptyMessage(REFRESH);
                            } else {
                                messageHandler.sendEmptyMessage(IMPORT_ERROR);
                            }
                        }
                    }, null, null);
                } catch (Exception e) {
                    // Any exception before the conversion starts, such as an unreadable file or a
                    // name without a dot, ends with a generic failure toast; no loading indicator
                    // is up yet, as showLoading comes later.
                    e.printStackTrace();
                    ToastUtil.show("导入失败");
                }
            }
        }
    }

    private static final int REFRESH = 0x1001;
    private static final int IMPORT_ERROR = 0x1002;

    /**
     * A Handler built with no Looper uses the Looper of the thread creating the activity, the main
     * thread, so both cases update views there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    dismissLoading();
                    refreshStorageFiles();
                    break;
                case IMPORT_ERROR:
                    dismissLoading();
                    ToastUtil.show("导入失败，ffmpeg failed!");
                    break;
            }
        }
    };


    /**
     * 通过ConfigStore查询已保存的数量
     *
     * @return
     */
    private int countSavedBgm() {
        // Counts the whole saved list, hidden entries included; a missing or empty value gives 0.
        String lastBgmList = ConfigStore.getString(getApplicationContext(), "backgroundlist", "");
        List<BackGroundBeans> temps = new ArrayList<>();
        if (!TextUtils.isEmpty(lastBgmList)) {
            Gson gson = new Gson();
            temps = gson.fromJson(lastBgmList, new TypeToken<List<BackGroundBeans>>() {
            }.getType());
        }
        return temps.size();
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        backIcon = (ImageView) findViewById(R.id.iv_back);
        backIcon.setOnClickListener(this);

        audioView = (AudioView) findViewById(R.id.audioView);
        audioView.setShowStyle(AudioView.ShowStyle.STYLE_HOLLOW_LUMP, AudioView.ShowStyle.STYLE_NOTHING);

        playTimeText = (TextView) findViewById(R.id.tv_play_time);
        totalTimeText = (TextView) findViewById(R.id.tv_total_time);

        playModeText = (TextView) findViewById(R.id.tv_play_mode);
        playModeChangeLayout = (LinearLayout) findViewById(R.id.ll_play_mode_change);
        playModeChangeLayout.setOnClickListener(this);
        playModeListLoopLayout = (LinearLayout) findViewById(R.id.ll_play_mode_list_loop);
        playModeListLoopIcon = (ImageView) findViewById(R.id.iv_play_mode_list_loop);
        playModeSingleLoopLayout = (LinearLayout) findViewById(R.id.ll_play_mode_single_loop);
        playModeSingleLoopIcon = (ImageView) findViewById(R.id.iv_play_mode_single_loop);
        playModeListLayout = (LinearLayout) findViewById(R.id.ll_play_mode_list);
        playModeListIcon = (ImageView) findViewById(R.id.iv_play_mode_list);


        addBgmLayout = (LinearLayout) findViewById(R.id.ll_add_bgm);
        addBgmLayout.setOnClickListener(this);

        allBgmRecycler = (RecyclerView) findViewById(R.id.recycler_alllist);
        allBgmRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        allBgmAdapter = new AllBgmAdapter(storageBgmList);
        // A tap on the name adds the track to the selection; a tap on the play area starts or
        // stops its preview.
        allBgmAdapter.setOnItemChildClickListener(
                new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                        switch (view.getId()) {
                            case R.id.ll_bgm_name:
                                BackGroundBeans backGroundBeans = storageBgmList.get(position);
                                boolean isExists = false;
                                for (int i = 0; i < selectedBgmList.size(); i++) {
                                    // Duplicates are found by fileName among the visible entries
                                    // only.
                                    if (selectedBgmList.get(i).fileName.equals(backGroundBeans.getFileName())) {
                                        isExists = true;
                                    }
                                }
                                if (isExists) {
                                    ToastUtil.show("该文件名已存在");
                                } else {
                                    maxSelectedBgmNum = getResources().getInteger(R.integer.MAX_SELECTED_BGM_NUM);
                                    // Adding is allowed while the size is below the maximum, so
                                    // with a maximum of 5 the list holds at most 5 visible entries.
                                    if (selectedBgmList.size() < maxSelectedBgmNum) {
                                        // New picks go to the top of the visible list, while
                                        // addToSavedBgm inserts into the saved list just after the
                                        // hidden entries, so both lists put the newest pick first
                                        // among the visible ones.
                                        selectedBgmList.add(0, backGroundBeans);
                                        selectBgmAdapter.notifyDataSetChanged();
                                        addToSavedBgm(backGroundBeans);
                                        // BGM_TYPE is set to 0 on every change to the selection,
                                        // here and on removal.
                                        ConfigStore.putInt(context,"BGM_TYPE",0);
                                    } else {
                                        ToastUtil.show("列表已满");
                                    }
                                }
                                break;
                            case R.id.ll_bgm_play:
                                backPressed = false;
                                // Assumes the ll_bgm_play view is a LinearLayout whose first child
                                // is the play icon.
                                LinearLayout layout = (LinearLayout) view;
                                view.clearAnimation();
                                ImageView playIcon = (ImageView) layout.getChildAt(0);
                                if (playingIndex != -1) {
                                    // Tapping the row that is playing stops it and returns.
                                    // Tapping it after it has finished, or tapping another row,
                                    // loads it again, and in the second case the previous row's
                                    // icon goes back to play.
                                    if (playingIndex == position) {
                                        playIcon.setImageResource(R.mipmap.icon_bgm_play);
                                        if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                                            mediaPlayer.stop();
                                            return;
                                        }
                                    } else {
                                        playingIcon.setImageResource(R.mipmap.icon_bgm_play);
                                    }
                                }
                                showLoading("加载中");
                                playIcon.setImageResource(R.mipmap.pause);
                                playingIcon = playIcon;
                                playingIndex = position;
                                // The file lookup runs on the network IO executor, and
                                // preparePlayback moves back to the main thread to create the
                                // player.
                                MyApp.getInstance().getAppExecutors().getNetworkIO().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        playStorageBgm(position);

                                    }
                                });
                                break;
                        }
                    }
                });
        allBgmAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A track whose base name matches a BGM_INIT_LIST entry with its extension removed
                // cannot be deleted; any other track opens the confirmation dialog. Returning true
                // consumes the long press.
                if (view.getId() == R.id.ll_bgm_play) {
                    BackGroundBeans beans = storageBgmList.get(position);
                    boolean deletable = true;
                    for (String item : initBgmList) {
                        String fileName = FileUtil.removeExtension(item);
                        if (fileName.equals(beans.getFileName())) {
                            deletable = false;
                            ToastUtil.show("暂不支持删除默认伴奏");
                            break;
                        }
                    }
                    if (deletable) {
                        showDeleteDialog(beans);
                    }
                }
                return true;
            }
        });
        allBgmRecycler.setAdapter(allBgmAdapter);

        selectListRecycler = (RecyclerView) findViewById(R.id.recycler_selectlist);
        selectListRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        selectBgmAdapter = new SelectBgmAdapter(selectedBgmList);
        selectBgmAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                if (view.getId() == R.id.iv_delete) {
                    // Removal is refused while the saved list, hidden entries included, holds no
                    // more than MAX_SELECTED_BGM_NUM. With a maximum of 5 and one hidden entry, a
                    // saved count of 5 is refused and a count of 6 allows one removal.
                    if (countSavedBgm() <= getResources().getInteger(R.integer.MAX_SELECTED_BGM_NUM)) {
                        ToastUtil.show(getResources().getString(R.string.toast_select));
                        return;
                    }
                    BackGroundBeans removeBean = selectedBgmList.get(position);
                    removeFromSavedBgm(removeBean);
                    ConfigStore.putInt(context,"BGM_TYPE",0);
                    selectedBgmList.remove(removeBean);
                    selectBgmAdapter.notifyDataSetChanged();
                }
            }
        });
        selectListRecycler.setAdapter(selectBgmAdapter);
        // Defaults to mode 2 when nothing is stored. The two refresh calls below need both
        // adapters created above.
        int playModeDefault = ConfigStore.getInt(context, "config_backgroundplaymode", 2);
        playMode = playModeDefault;
        applyPlayMode(playModeDefault);
        //刷新已保存的伴奏选择列表
        refreshSelectFiles();
        //刷新所有音频文件列表
        refreshStorageFiles();
    }

    /**
     * Each tick shows the current position and schedules the next one a second later, so the loop
     * keeps running until removeMessages(11) in playUri or onDestroy.
     */
    Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            final int position = mediaPlayer.getCurrentPosition();
            playTimeText.setText(formatTime(position));
            scheduleProgressUpdate();
            return true;
        }
    });

    /**
     * Treats the millisecond count as an instant after the epoch in GMT so that no zone offset
     * shifts it: 75,000 ms gives 01:15. Minutes wrap past an hour, so 3,675,000 ms also gives
     * 01:15.
     */
    public String formatTime(int milliseconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date(milliseconds);
        return formatter.format(date);
    }

    private void scheduleProgressUpdate() {
        Message msg = Message.obtain();
        int position = mediaPlayer.getCurrentPosition();
        // What 11 is the code that removeMessages uses to cancel the loop; arg1 carries the
        // position, but handleMessage reads the player again.
        msg.what = 11;
        msg.arg1 = position;
        progressHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * 刷新已保存的伴奏选择列表
     */
    private void refreshSelectFiles() {
        LogUtil.info(Tag, "refreshSelectFiles--->");
        // Shows the saved list without its first BGM_HIDE_ITEM_NUM entries: with 2 hidden and 6
        // saved, entries 3 to 6 are shown. subList throws IndexOutOfBoundsException if fewer than
        // that many are saved.
        String lastBgmList = ConfigStore.getString(this.getApplicationContext(), "backgroundlist", "");
        List<BackGroundBeans> temps = new ArrayList<>();
        if (!TextUtils.isEmpty(lastBgmList)) {
            Gson gson = new Gson();
            temps = gson.fromJson(lastBgmList, new TypeToken<List<BackGroundBeans>>() {
            }.getType());
        }
        LogUtil.info(Tag, "-->temps=" + temps.size());

        List<BackGroundBeans> visibleBgmList = new ArrayList<>(temps);
        int hiddenItemNum = getResources().getInteger(R.integer.BGM_HIDE_ITEM_NUM);
        if (hiddenItemNum > 0) {
            visibleBgmList.subList(0, hiddenItemNum).clear();
        }
        selectedBgmList.clear();
        selectedBgmList.addAll(visibleBgmList);
        selectBgmAdapter.notifyDataSetChanged();
    }

    /**
     * 添加到已保存的歌单列表
     *
     * @param backGroundBeans
     */
    private void addToSavedBgm(BackGroundBeans backGroundBeans) {
        LogUtil.info(Tag, "add->");
        // Rewrites the saved JSON list: entries with the same fileName are taken out first, then
        // the bean is inserted just after the hidden entries.
        String lastBgmList = ConfigStore.getString(this.getApplicationContext(), "backgroundlist", "");
        List<BackGroundBeans> temps = new ArrayList<>();
        if (!TextUtils.isEmpty(lastBgmList)) {
            Gson gson = new Gson();
            temps = gson.fromJson(lastBgmList, new TypeToken<List<BackGroundBeans>>() {
            }.getType());
            LogUtil.info(Tag, "temps=" + temps.size());
        }
        for (int i = 0; i < temps.size(); i++) {
            if (temps.get(i).fileName.equals(backGroundBeans.getFileName())) {
                temps.remove(i);
            }
        }
        int hiddenItemNum = getResources().getInteger(R.integer.BGM_HIDE_ITEM_NUM);
        if (!temps.contains(backGroundBeans)) {
            // Inserting at hiddenItemNum needs at least that many entries, else add throws. With 1
            // hidden and a saved list [a, b, c], adding d gives [a, d, b, c].
            temps.add(hiddenItemNum, backGroundBeans);
            Gson gson = new Gson();
            String jsonStringBgm = gson.toJson(temps);
            ConfigStore.putString(getApplicationContext(), "backgroundlist", jsonStringBgm);
        }
    }

    /**
     * 从保存的歌单移除一个
     *
     * @param removeBean
     */
    private void removeFromSavedBgm(BackGroundBeans removeBean) {
        LogUtil.info(Tag, "remove->");
        // Removes entries by fileName and writes the list back even when nothing matched.
        String lastBgmList = ConfigStore.getString(this.getApplicationContext(), "backgroundlist", "");
        List<BackGroundBeans> temps = new ArrayList<>();
        if (!TextUtils.isEmpty(lastBgmList)) {
            Gson gson = new Gson();
            temps = gson.fromJson(lastBgmList, new TypeToken<List<BackGroundBeans>>() {
            }.getType());
            LogUtil.info(Tag, "temps=" + temps.size());
        }
        for (int i = 0; i < temps.size(); i++) {
            if (temps.get(i).fileName.equals(removeBean.getFileName())) {
                temps.remove(i);
            }
        }
        LogUtil.info(Tag, "temps=" + temps.size());
        Gson gson = new Gson();
        String jsonStringBgm = gson.toJson(temps);
        ConfigStore.putString(getApplicationContext(), "backgroundlist", jsonStringBgm);
    }


    private void showDeleteDialog(final BackGroundBeans beans) {
        deleteDialog = new Dialog(context);
        // requestFeature has to come before setContentView, or the window throws.
        deleteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.dialog_delete);
        deleteDialog.setTitle(null);
        // Dialog自身的一些属性和操作
        deleteDialog.setCancelable(false);
        deleteDialog.setCanceledOnTouchOutside(false);
        TextView title = (TextView) deleteDialog.findViewById(R.id.tv_title);
        title.setText("确定要删除 " + beans.getFileName() + " 吗？");
        Button cancel = (Button) deleteDialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        Button confirm = (Button) deleteDialog.findViewById(R.id.btn_confirm);
        // Deletes the raw file, removes the name from the saved selection, then rescans both lists
        // so the row disappears from each.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show(beans.getFileName()+" 已删除");
                deleteDialog.dismiss();
                deleteBgmFile(beans);
                removeFromSavedBgm(beans);
                refreshStorageFiles();
                refreshSelectFiles();
            }
        });
        // Window background, gravity and width are set after show().
        deleteDialog.show();

        Window dialogWindow = deleteDialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 设置Dialog位置
        dialogWindow.setGravity(Gravity.CENTER);
        // 设置Dialog宽度,px
        lp.width = (int) (dialogWindow.getWindowManager().getDefaultDisplay().getWidth() * 0.8); // 宽度为屏幕宽度0.8
        dialogWindow.setAttributes(lp);
    }

    private void deleteBgmFile(final BackGroundBeans beans) {
            LogUtil.info(Tag, "remove->");
            // Only the raw file is deleted; the mp3 or wav copy made at import stays in its dir.
            File rawFile = new File(FileUtil.getBackGroundRawDir(context), beans.getFileName() + ".raw");
            if (rawFile.exists()) {
                rawFile.delete();
            }
    }

    /**
     * 从所有音频列表中获得对应的文件并播放
     *
     * @param index
     */
    private void playStorageBgm(int index) {
        try {
            // Runs on the IO executor. It looks up the preview source by the raw file's base name,
            // wav dir first and then mp3 dir; if neither exists, the loading indicator is
            // dismissed on the main thread and a toast is shown.
            String storageFileName = storageBgmList.get(index).getFile().getName();
            String associatedName = storageFileName.substring(0, storageFileName.lastIndexOf("."));
            LogUtil.verbose(Tag, "originalFileName=" + associatedName);
            File wavFile = new File(FileUtil.getBackGroundWaveDir(context), associatedName + ".wav");
            if (wavFile.exists()) {
                preparePlayback(wavFile);
            } else {
                File mp3File = new File(FileUtil.getBackGroundMp3Dir(context), associatedName + ".mp3");
                if (mp3File.exists()) {
                    preparePlayback(mp3File);
                }else{
                    MyApp.getInstance().getAppExecutors().getMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.show("file not exist!!");
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void preparePlayback(final File file) {
        // Runs on the main thread. If back was pressed while the file was loading, no player is
        // created.
        MyApp.getInstance().getAppExecutors().getMainThread().execute(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                if (backPressed) {
                    return;
                }
                Uri fileUri = Uri.fromFile(file);
                playUri(fileUri);
            }
        });
    }


    /**
     * Only resets the icon; playingIndex keeps its value, so the next tap on that row takes the
     * not-playing branch and starts the track again.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            LogUtil.info(Tag, "onCompletion");
            if(playingIcon!=null) {
                playingIcon.setImageResource(R.mipmap.icon_bgm_play);
            }
        }

    };

    private MediaPlayer.OnInfoListener onInfoToPlayStateListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            LogUtil.info(Tag, "onInfo");
            return false;
        }
    };

    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls
     * completionListener, which resets the row icon.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.info(Tag, "onError");
            return false;
        }
    };

    /**
     * Starts playback, shows the total time, begins the one-second progress loop and attaches the
     * Visualizer to this player's audio session.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            LogUtil.info(Tag, "onPrepared=" + Thread.currentThread().getName());

            totalTimeText.setText(formatTime(mediaPlayer.getDuration()));
            scheduleProgressUpdate();
            initVisualizer();
        }
    };

    /**
     * 停止MediaPlayer
     */
    public synchronized void stopMediaPlayer() {
        // Stops the player only if it is playing; a null or idle player is left as it is.
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * 释放MediaPlayer
     */
    public synchronized void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void playUri(Uri uri) {
        // Cleared so initVisualizer attaches a new Visualizer to the session of the player about
        // to be created.
        mVisualizerInit = false;
        // The previous player is stopped and released before a new one is created, so only one
        // player is alive at a time. Its progress loop goes with it; onPrepared starts a new one.
        progressHandler.removeMessages(11);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            // MediaPlayer.create returns a prepared player, or null on failure; in that case
            // mediaPlayer stays null and nothing plays.
            mediaPlayer = MediaPlayer.create(MyApp.getInstance(), uri);

            if (mediaPlayer == null) {
                LogUtil.info(Tag, "mediaPlayer is null");
                return;
            }

            mediaPlayer.setOnInfoListener(onInfoToPlayStateListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
        } catch (Exception e) {
            // On an exception any half-made player is stopped and released, leaving mediaPlayer
            // null.
            LogUtil.info(Tag, e.getMessage());
            stopMediaPlayer();
            releaseMediaPlayer();
            mediaPlayer = null;
        }
    }


    private void initVisualizer() {
        if (mVisualizerInit) {
            return;
        }
        LogUtil.debug(Tag, "initVisualizer()");
        mVisualizerInit = true;
        try {
            // A Visualizer needs the RECORD_AUDIO permission; without it the constructor throws
            // and the catch resets the flag.
            int mediaPlayerId = mediaPlayer.getAudioSessionId();
            LogUtil.verbose(Tag, "mediaPlayerId: %s" + mediaPlayerId);
            //创建Visualizer，绑定到当前的MediaPlayer
            if (mVisualizer != null) {
                mVisualizer.release();
            }
            mVisualizer = new Visualizer(mediaPlayerId);
            int[] captureSizeRange = Visualizer.getCaptureSizeRange();
            int captureRate = Visualizer.getMaxCaptureRate();
            // Uses the largest capture size and three quarters of the maximum rate. The rate is in
            // millihertz, so a maximum of 20000 gives 15000, which is 15 captures a second.
            int precision = captureSizeRange[1];
            int rate = captureRate * 3 / 4;
            LogUtil.debug(Tag, "精度: %s" + precision);
            LogUtil.debug(Tag, "刷新频率: %s" + rate);
            // The capture size must be set while the Visualizer is disabled, so this comes before
            // setEnabled(true).
            mVisualizer.setCaptureSize(precision);
            // The two true flags request both waveform and FFT data.
            mVisualizer.setDataCaptureListener(captureListener, rate, true, true);
            mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            mVisualizer.setEnabled(true);
        } catch (Exception e) {
            LogUtil.info(Tag, "请检查录音权限");
            mVisualizerInit = false;
        }
    }


    private List<BackGroundBeans> scanStorageBgm(String filePath) {
        List<BackGroundBeans> backGroundBeans = new ArrayList<>();
        if (TextUtils.isEmpty(filePath)) {
            return backGroundBeans;
        }
        File file = new File(filePath);
        if (file.exists() && file.isDirectory() && file.listFiles() != null) {
            File[] files = file.listFiles();
            // Sorts by lastModified, oldest first; the add(0, ...) below reverses that, so files
            // modified at times 1, 2 and 3 end up in the order 3, 2, 1, newest first.
            Arrays.sort(files, new Comparator<File>() { //文件名顺序按照日期排列
                @Override
                public int compare(File lhs, File rhs) {
                    long interval = lhs.lastModified() - rhs.lastModified();
                    if (interval > 0) {
                        return 1;
                    } else if (interval == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }

                @Override
                public boolean equals(Object obj) {
                    return true;
                }
            });
            for (File f : files) {
                // Keeps files whose name contains ".raw", except the two fixed names.
                if (!f.isDirectory() && f.getName().contains(".raw") && !f.getName().contains("empty_480_bytes.raw") && !f.getName().contains("external_music.raw")) {
                    int end = f.getPath().lastIndexOf(".");
                    String pathWithoutExtension = f.getPath().substring(0, end);
                    BackGroundBeans bean = new BackGroundBeans();
                    bean.file = f;
                    bean.filePath = f.getPath();
                    // fileName is the part after the last '/', without extension: /x/raw/rain.raw
                    // gives rain.
                    bean.fileName = pathWithoutExtension.substring(pathWithoutExtension.lastIndexOf("/") + 1);
                    backGroundBeans.add(0, bean);
                }
            }
        }
        return backGroundBeans;
    }

    private void unbindLocalService() {
        LogUtil.info(Tag, "unbindService(connection)");
        // unbindService is only called while bound is true.
        if (bound) {
            unbindService(connection);
        }
    }

    private void bindLocalService() {
        Intent serviceIntent = new Intent(this, LocalService.class);
        // BIND_AUTO_CREATE starts LocalService if it is not running; the connection reports back
        // later through onServiceConnected.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds first. Then, if config_myzenia_ear_back is on and the pause did not come from
        // opening the picker, it calls startSelfEarback on the reference kept from the last
        // connection. The preview is paused, not released.
        unbindLocalService();
        boolean mode = ConfigStore.getBoolean(context, "config_myzenia_ear_back", false);
        if (mode && resumeEnabled) {
            localService.startSelfEarback();
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Pauses ear-back again when coming back from stopped. onServiceConnected also pauses it on
        // each bind made in onResume.
        localService.stopSelfEarback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restored here so a later pause can call startSelfEarback again; binding again leads to
        // onServiceConnected and its stopSelfEarback call.
        resumeEnabled = true;
        bindLocalService();
    }


    private void applyPlayMode(int mode) {
        // Resets all three options, then highlights the one for the mode: 0 uses the
        // playModeListLoop views, 1 the playModeSingleLoop views and 2 the playModeList views. Any
        // other value leaves all three unselected.
        resetPlayModeViews();
        switch (mode) {
            case 0:
                playModeText.setText(getString(R.string.mode_select_single));
                playModeListLoopLayout.setBackground(context.getDrawable(R.drawable.shape_corner_white));
                playModeListLoopIcon.setImageResource(R.mipmap.ic_play_mode_single_select);
                break;
            case 1:
                playModeText.setText(getString(R.string.mode_select_singleloop));
                playModeSingleLoopLayout.setBackground(context.getDrawable(R.drawable.shape_corner_white));
                playModeSingleLoopIcon.setImageResource(R.mipmap.ic_play_mode_singleloop_selected);
                break;
            case 2:
                playModeText.setText(getString(R.string.mode_select_listloop));
                playModeListLayout.setBackground(context.getDrawable(R.drawable.shape_corner_white));
                playModeListIcon.setImageResource(R.mipmap.ic_play_mode_list_selected);
                break;
            default:
                break;
        }
    }

    private void resetPlayModeViews() {
        playModeListLoopLayout.setBackground(null);
        playModeListLoopIcon.setImageResource(R.mipmap.ic_play_mode_single_unselect);
        playModeSingleLoopLayout.setBackground(null);
        playModeSingleLoopIcon.setImageResource(R.mipmap.ic_play_mode_singleloop_unselect);
        playModeListLayout.setBackground(null);
        playModeListIcon.setImageResource(R.mipmap.ic_play_mode_list_unselect);
    }
}
