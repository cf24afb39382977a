/*
 * Records a microphone clip, lists stored voice-change presets, and previews a chosen preset by
 * running the recorded PCM through the audio engine's offline processing and playing the result
 * over a waveform. Presets are read from the database into storageBeans, the "all" list. The
 * selected subset lives in selectBeans and, as a Gson JSON list, under the "changinglist" config
 * key; adding or removing a selection updates both and marks the floating menu stale. A play tap
 * applies the preset's parameters to the engine, converts the raw recording into an effect raw
 * file, wraps it as 48 kHz mono WAV and calls prepareFiles(true), whose worker thread loads the
 * file and posts the waveform setup and playback to the UI thread. The service is bound in
 * onResume and unbound in onPause, and ear-back is paused while it is bound.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.FileUtil;
import app.file.LogUtil;
import app.file.ConfigStore;
import app.file.ToastUtil;

import sdk.audio.usb.util.AudioEngine;
import sdk.audio.usb.util.DeviceState;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.myzenia.ui.adapter.AllChangingAdapter;
import ai.fenrinia.myzenia.ui.adapter.SelectChangingAdapter;
import ai.fenrinia.usb.service.BaseLocalService;

import app.data.VoiceChangeData;
import app.data.VoiceChangeDao;

import com.cokus.wavelibrary.draw.WaveCanvas;
import com.cokus.wavelibrary.utils.SamplePlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cokus.wavelibrary.utils.SoundFile;
import com.cokus.wavelibrary.view.WaveSurfaceView;
import com.cokus.wavelibrary.view.WaveformView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VoiceChangingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for both launches of CustomChangingActivity; a RESULT_OK return under it
     * reloads the stored presets.
     */
    public static int requestCustomChanging = 1001;
    /**
     * Set only in onServiceConnected, so it stays null until the first connection.
     */
    public LocalService localService;
    public boolean isBindService;
    /**
     * Backs allListAdapter. refreshStorageFiles clears and refills this same list object rather
     * than replacing it, so the adapter keeps seeing it.
     */
    public List<ChangingBeans> storageBeans = new ArrayList<>();
    /**
     * Backs selectListAdapter and mirrors the JSON stored under "changinglist"; refreshSelectFiles
     * refills it in place from that key.
     */
    public List<ChangingBeans> selectBeans = new ArrayList<>();
    public AllChangingAdapter allListAdapter;
    public SelectChangingAdapter selectListAdapter;
    public WaveSurfaceView wavesfv;
    public WaveformView waveview;
    public TextView tv_play_time;
    public TextView tv_total_time;
    public ImageView iv_back;
    public SoundFile mSoundFile;
    public FrameLayout fl_changing_full;
    public FrameLayout fl_changing_record;
    public LinearLayout ll_add_record;
    //录音相关
    public LinearLayout ll_stop_record;
    public TextView tv_recording_time;//录音倒计时文字
    public CountDownTimer countDownTimer;//录音倒计时
    public RecyclerView recyclerAlllist;
    public RecyclerView recyclerSelectlist;
    public LinearLayout ll_custom_changing;
    public Context context;
    /**
     * Replaced by the loader thread in prepareFiles each time a sound file loads; null until the
     * first successful load.
     */
    public SamplePlayer player;
    /**
     * Base name from which prepareFiles derives the recording's .raw and .wav paths and their
     * "_effect" variants; startRecording passes it to the recorder so both sides use the same
     * files.
     */
    public String mFileName = "changing_user_48k";
    /**
     * mRawFile is the input to convertRawFile and mFile the plain preview; each falls back to the
     * changing_default_48k file when no recording exists. mEffectRawFile and mEffectWavFile
     * receive the processed output.
     */
    public File mFile, mRawFile, mEffectRawFile, mEffectWavFile;
    public AudioRecord audioRecord;
    /**
     * Filled by initAudioRecord from getMinBufferSize and handed to the recorder in
     * startRecording.
     */
    public int bufferSizeInBytes;
    /**
     * Non-null only between startRecording and one of the stop paths (stop button, countdown
     * finish, onPause), each of which calls Stop and clears it.
     */
    public WaveCanvas recorder;
    public Thread mLoadingThread;

    /**
     * Playback window in milliseconds, computed from the waveform in startPlayback; updatePlayback
     * pauses once the player reaches mPlayEndMsec.
     */
    public int mPlayStartMsec;
    public int mPlayEndMsec;
    public float density;

    public Dialog deleteDialog;
    /**
     * Index into storageBeans of the last preset played, and also the switch in prepareFiles: 0
     * loads the plain recording, anything else the effect WAV. The stop button resets it to 0.
     */
    public int selectedPosition = 0;
    /**
     * Set to true by every prepareFiles call; the loader thread posts its view update only while
     * it is true.
     */
    public boolean isUpdateWaveview;
    /**
     * False while a recording runs; play taps on presets are ignored until a stop path sets it
     * back.
     */
    public boolean isCanRecord = true;

    /**
     * Holds tempo, pitch and rate in that order, as applyEffectParams fills them before sending
     * the array to the engine.
     */
    public float[] soundTouch=new float[]{1,-0.318f,1};
    /**
     * Five band gains for 60, 230, 910, 3600 and 14000 Hz, stored as whole numbers by
     * applyEffectParams.
     */
    public int[] eq=new int[]{
            0,0,0,0,0
    };
    /**
     * Room size, damping, dry, wet and width, in the order applyEffectParams writes them.
     */
    public float[] reverb=new float[]{
            0,0.5f,0.5f,0.5f,0.5f
    };

    /**
     * Records the bound service and pauses ear-back while this screen holds the binding; onPause
     * restores ear-back according to the stored setting.
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BaseLocalService.LocalBinder localBinder = (BaseLocalService.LocalBinder)service;
            localService = (LocalService)localBinder.getService();
            isBindService = true;
            LogUtil.debug("VoiceChangingActivity", "onServiceConnected");
            localService.stopSelfEarback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBindService = false;
            LogUtil.debug("VoiceChangingActivity", "onServiceDisconnected");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed return leaves both lists as they are.
        if(Activity.RESULT_OK == resultCode){
            if(requestCode == requestCustomChanging){
                LogUtil.debug("VoiceChangingActivity","REQUESTCODE_FROM_FRAGMENT1---->");
                refreshStorageFiles();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Branches on the clicked view: back, start recording, stop recording, or open the custom
        // preset editor.
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_add_record:
                //添加录音
                ll_add_record.setVisibility(View.INVISIBLE);
                fl_changing_record.setVisibility(View.VISIBLE);
                fl_changing_full.setVisibility(View.VISIBLE);
                // A second tap while the recorder is running only re-shows the recording panels;
                // it does not start a second recorder.
                if (recorder != null && recorder.isRecording) {
                    //正在录音
                } else {
                    LogUtil.debug("VoiceChangingActivity","录音中...");
                    // audioRecord and bufferSizeInBytes must be set before startRecording, which
                    // passes both to the recorder.
                    boolean isInitOk = initAudioRecord();
                    if(!isInitOk){
                        return;
                    }
                    //真正开始录音
                    startRecording();
                    //录音倒计时
                    startRecordCountdown();
                    // Blocks preset play taps until the stop button, the countdown finish or
                    // onPause sets it back.
                    isCanRecord = false;
                    tv_recording_time.setVisibility(View.VISIBLE);
                    wavesfv.setVisibility(View.VISIBLE);
                    waveview.setVisibility(View.INVISIBLE);
                    // Only with a current device: the floating menu is marked stale,
                    // VOICE_CHANGING_TYPE is stored as 0, a series of control commands is sent,
                    // the autotalent value is reset and MIX_TYPE is stored as 3.
                    if(DeviceState.currentDevice!=null){
                        MyApp.floatMenuStale = true;
                        ConfigStore.putInt(context, "VOICE_CHANGING_TYPE", 0);
                        AudioEngine.getInstance().control(1,"soundtouch_off","");
                        AudioEngine.getInstance().control(1,"aEffect_off","");
                        AudioEngine.getInstance().control(1,"403","");
                        AudioEngine.getInstance().control(1,"503","");
                        AudioEngine.getInstance().control(1,"autotalent_off","");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_0","");

                        ConfigStore.putInt(context,"MIX_TYPE",3);
                    }
                    // Pausing the preview and removing pending what=100 messages stops the
                    // progress loop, so the waveform is not redrawn during recording.
                    if(player != null && player.isPlaying()){
                        player.pause();
                        progressHandler.removeMessages(100);//停止更新播放进度
                    }
                }
                break;
            case R.id.ll_stop_record:
                //停止录音
                ll_add_record.setVisibility(View.VISIBLE);
                fl_changing_record.setVisibility(View.GONE);
                fl_changing_full.setVisibility(View.GONE);
                // With position 0 the reload after stopping shows the fresh plain recording rather
                // than an older effect file.
                selectedPosition = 0;
                LogUtil.debug("VoiceChangingActivity","停止录音");
                isCanRecord = true;
                //停止倒计时
                if(countDownTimer != null){
                    countDownTimer.cancel();
                    tv_recording_time.setVisibility(View.GONE);
                }
                // Stop is called before the reference is cleared so that later null checks see no
                // recording in progress.
                if (recorder != null) {
                    recorder.Stop();
                    recorder = null;
                }
                //重置数据
                resetFiles();
                break;
            case R.id.ll_custom_changing:
                //自定义变声
                Intent intent = new Intent(context,CustomChangingActivity.class);
                startActivityForResult(intent,requestCustomChanging);
                break;
        }
    }

    /**
     * Sets up a 48000 Hz, mono, 16-bit microphone recorder whose buffer is the platform minimum;
     * the same 48000 rate is passed to pcmToWav when the effect output is wrapped.
     */
    public boolean initAudioRecord() {
        int frequency = 48000;//录音采样率
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;//单声道
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//量化精度
        bufferSizeInBytes = AudioRecord.getMinBufferSize(frequency, channelConfig, audioFormat);
        //创建录音录音机
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfig, audioFormat, bufferSizeInBytes);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run before prepareFiles because the loader posts its result to waveview
        // and wavesfv; prepareFiles(false) also sleeps 300 ms on this UI thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_changing_full);
        context = this;
        initViews();
        //准备文件
        prepareFiles(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases the service, restores ear-back from the config flag, and ends any recording,
     * countdown and playback so nothing keeps running in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        //unbind service
        unbindService();
        // Before the first connection, localService is null and ear-back was never paused here.
        if(localService != null && ConfigStore.getBoolean(context,"config_myzenia_ear_back",false)){
            // When the flag is set ear-back is restarted, otherwise it stays stopped.
            localService.startSelfEarback();
        }else if(localService != null){
            localService.stopSelfEarback();
        }
        // Reset here so that play taps work after the user returns, even if a recording was
        // interrupted.
        isCanRecord = true;
        //停止倒计时
        if(countDownTimer != null){
            countDownTimer.cancel();
            tv_recording_time.setVisibility(View.GONE);
        }
        // Pending progress messages are not removed here, but the loop only reschedules itself
        // while the player is playing, so it stops after the next update.
        if (player != null) {
            player.pause();
        }
        // Unlike the stop button, no resetFiles follows; onRestart reloads the files instead.
        if (recorder != null) {
            recorder.Stop();
            recorder = null;
        }
    }

    /**
     * Reloads the files, since a recording may have been written while the screen was away; the
     * current selectedPosition decides whether the plain or the effect file is shown.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        prepareFiles(false);
    }

    /**
     * Paired with the unbind in onPause, so the binding is renewed on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindService();
    }

    /**
     * Looks up every view, wires click listeners and both list adapters, then fills the lists from
     * their stores; it must run before anything that reads the views.
     */
    public final void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        wavesfv = (WaveSurfaceView) findViewById(R.id.wavesfv);
        if (wavesfv != null) {
            // The recording surface gets the same offset value, 42, as waveview below.
            wavesfv.setLine_off(42);
            // Placing the surface on top with a translucent format makes its transparent areas
            // show the views behind it.
            wavesfv.setZOrderOnTop(true);
            wavesfv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        waveview = (WaveformView) findViewById(R.id.waveview);
        waveview.setLine_offset(42);
        tv_play_time = (TextView) findViewById(R.id.tv_play_time);
        tv_total_time = (TextView) findViewById(R.id.tv_total_time);
        ll_add_record = (LinearLayout) findViewById(R.id.ll_add_record);
        ll_add_record.setOnClickListener(this);
        ll_stop_record = (LinearLayout) findViewById(R.id.ll_stop_record);
        ll_stop_record.setOnClickListener(this);
        fl_changing_full = (FrameLayout) findViewById(R.id.fl_changing_full);
        // onClick has no case for this id, so a tap on it does nothing.
        fl_changing_full.setOnClickListener(this);
        fl_changing_full.setVisibility(View.GONE);
        fl_changing_record = (FrameLayout) findViewById(R.id.fl_changing_record);
        fl_changing_record.setVisibility(View.GONE);
        tv_recording_time = (TextView) findViewById(R.id.tv_recording_time);
        ll_custom_changing = (LinearLayout) findViewById(R.id.ll_custom_changing);
        ll_custom_changing.setOnClickListener(this);
        //所有录音列表
        recyclerAlllist = (RecyclerView) findViewById(R.id.recycler_alllist);
        recyclerAlllist.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
        // The adapter wraps storageBeans itself, so in-place changes followed by
        // notifyDataSetChanged update the list on screen.
        allListAdapter = new AllChangingAdapter(storageBeans);
        allListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ChangingBeans item;
                boolean alreadyThere;
                switch (view.getId()){
                    //item中按钮的点击事件
                    case R.id.ll_bgm_name:
                        // The name tap adds the preset to the selection unless an entry of the
                        // same name is already there; names, not objects, are compared.
                        item = storageBeans.get(position);
                        alreadyThere = false;
                        for(int i = 0; i < selectBeans.size(); i++){
                            if (selectBeans.get(i).name.equals(item.getName())){
                                alreadyThere = true;
                            }
                        }
                        if(alreadyThere){
                            ToastUtil.showToast("该文件名已存在");
                        }else {
                            // The check runs before adding, so a list of 7 grows to 8; at 8 or
                            // more the "列表已满" toast is shown instead.
                            if(selectBeans.size()<=7){
                                // The in-memory list is updated first and addToSelection then
                                // writes the stored JSON.
                                selectBeans.add(item);
                                selectListAdapter.notifyDataSetChanged();
                                addToSelection(item);
                            }else{
                                ToastUtil.showToast("列表已满");
                            }
                        }
                        break;
                    case R.id.ll_bgm_play:
                        if(isCanRecord){
                            // Storing the position here also decides the file prepareFiles loads:
                            // any position other than 0 loads the processed mEffectWavFile.
                            selectedPosition = position;
                            // Runs on the UI thread before the job is queued, so the engine holds
                            // this preset's parameters when the conversion starts.
                            applyEffectParams(selectedPosition);
                            try {
                                // The raw processing, WAV wrapping, loading and playback run off the
                                // UI thread, on the single-threaded disk executor, so taps are
                                // converted one at a time in order.
                                MyApp.getInstance().getAppExecutors().getDiskIO().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        //把这个文件转码
                                        boolean success = convertRawFile(mRawFile.getAbsolutePath(),mEffectRawFile.getAbsolutePath());
                                        if(success){
                                            try {
                                                // Wraps the processed PCM as 48000 Hz with 1
                                                // channel, matching the recorder's format.
                                                FileUtil.pcmToWav(mEffectRawFile.getAbsolutePath(),mEffectWavFile.getAbsolutePath(),48000,(short)1);
                                                // With true, prepareFiles skips its 300 ms sleep and
                                                // starts playback once the waveform is ready.
                                                prepareFiles(true);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                // Returning here skips the break; a failed conversion is not
                                // wrapped or played.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Opens the editor with this preset passed as "positionBeans"; the edited
                    // result comes back through onActivityResult.
                    case R.id.ll_param:
                        item = storageBeans.get(position);
                        Intent intent = new Intent(context, CustomChangingActivity.class);
                        intent.putExtra("positionBeans",item);
                        startActivityForResult(intent,requestCustomChanging);
                        break;
                }
            }
        });
        // Only a long press on the play area acts; returning true reports every child long press
        // as consumed.
        allListAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                //长按事件
                if (view.getId() == R.id.ll_bgm_play) {
                    ChangingBeans item = storageBeans.get(position);
                    String name = item.getName();
                    // The entry named 原音 is refused with a toast; the same name is also protected
                    // in the selection removals below.
                    if ("原音".equals(name)) {
                        ToastUtil.showToast("暂不支持删除默认变音");
                    } else {
                        showDeleteDialog(item);
                    }
                }
                return true;
            }
        });
        recyclerAlllist.setAdapter(allListAdapter);
        //已选择列表
        recyclerSelectlist = (RecyclerView) findViewById(R.id.recycler_selectlist);
        recyclerSelectlist.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
        selectListAdapter = new SelectChangingAdapter(selectBeans);
        selectListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                ChangingBeans item;
                if (id == R.id.iv_delete) {
                    // The limit is checked against the stored list, not selectBeans: with 5 or
                    // fewer stored entries the removal is refused, so with 6 stored one can be
                    // removed, leaving 5.
                    String body = ConfigStore.getString(getApplicationContext(), "changinglist", "");
                    List<ChangingBeans> persistedList;
                    if (!TextUtils.isEmpty(body)) {
                        Gson gson = new Gson();
                        persistedList = gson.fromJson(body, new TypeToken<List<ChangingBeans>>() {
                        }.getType());
                    } else {
                        persistedList = new ArrayList<>();
                    }
                    if(persistedList.size() <= 5){
                        ToastUtil.showToast(getResources().getString(R.string.toast_select));
                        return;
                    }
                    item = selectBeans.get(position);
                    // The entry named 原音 is kept in the selection.
                    if(!item.getName().equals("原音")){
                        // The stored JSON is updated first, then the in-memory list and the
                        // adapter.
                        removeFromSelection(item);
                        selectBeans.remove(item);
                        selectListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        recyclerSelectlist.setAdapter(selectListAdapter);

        // Both adapters exist by this point, so each refresh can notify its adapter.
        refreshSelectFiles();
        refreshStorageFiles();
    }

    /**
     * Resolves the recording and effect file paths, then loads the file chosen by selectedPosition
     * on a new thread and posts the waveform update, and playback when isStartPlay is true, to the
     * UI thread. With false it first sleeps 300 ms on the calling thread, which is the UI thread
     * when called from onCreate, onRestart or resetFiles.
     */
    public final void prepareFiles(boolean isStartPlay){
        if(!isStartPlay){
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // mEffectRawFile and mEffectWavFile always point at the effect outputs, whether or not those
        // files exist yet.
        mEffectRawFile = new File(FileUtil.getRecordChangingRawDir(context) + File.separator + mFileName+ "_effect" + ".raw");
        mEffectWavFile = new File(FileUtil.getRecordChangingWaveDir(context) + File.separator + mFileName+ "_effect" + ".wav");

        mRawFile = new File(FileUtil.getRecordChangingRawDir(context) + File.separator + mFileName+ ".raw");
        // Before the first recording exists, the default clip stands in for it both here and for
        // mFile below.
        if(!mRawFile.exists()){
            mRawFile = new File(FileUtil.getRecordChangingRawDir(context) + File.separator + "changing_default_48k"+ ".raw");
        }
        mFile = new File(FileUtil.getRecordChangingWaveDir(context) + File.separator + mFileName + ".wav");
        if(!mFile.exists()){
            mFile = new File(FileUtil.getRecordChangingWaveDir(context) + File.separator + "changing_default_48k" + ".wav");
        }
        LogUtil.debug("VoiceChangingActivity", "mFile.getAbsolutePath()=" + mFile.getAbsolutePath());
        isUpdateWaveview = true;
        // Each call starts its own thread; an earlier loader is not waited for.
        mLoadingThread = new Thread() {
            public void run() {

                /**
                 * 加载文件
                 */
                try {
                    // Position 0 loads the plain recording mFile; any other position loads the
                    // processed mEffectWavFile. selectedPosition is used both as a list index and as
                    // this switch.
                    if(selectedPosition == 0){
                        mSoundFile = SoundFile.create(mFile.getAbsolutePath(), null);
                    }else{
                        mSoundFile = SoundFile.create(mEffectWavFile.getAbsolutePath(), null);
                    }
                    // A failed load leaves the current player and views untouched.
                    if (mSoundFile == null) {
                        return;
                    }

                    // The old player is paused before it is replaced, so two players do not sound
                    // at once.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    player = new SamplePlayer(mSoundFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (isUpdateWaveview) {
                    Runnable runnable = new Runnable(){
                        public void run() {
                            //初始化波形控件
                            initWaveform();

                            wavesfv.setVisibility(View.INVISIBLE);
                            waveview.setVisibility(View.VISIBLE);
                            if (isStartPlay) {
                                // Only the preview path starts playback automatically, and always
                                // from position 0, once the waveform holds the new file.
                                startPlayback(0);
                            }
                        }
                    };
                    // The view updates and the playback start are posted to the UI thread; this
                    // thread does not wait for them.
                    runOnUiThread(runnable);
                }
            }
        };
        mLoadingThread.start();
    }

    /**
     * Binds the loaded sound file to the waveform view and scales its heights by the screen
     * density; it touches views, so it runs on the UI thread.
     */
    public final void initWaveform() {
        waveview.setSoundFile(mSoundFile);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        waveview.recomputeHeights(density);
    }

    /**
     * Reloads the files after a recording stops, with the 300 ms sleep and without automatic
     * playback.
     */
    public final void resetFiles() {
        prepareFiles(false);
    }

    /**
     * Rebuilds selectBeans from the "changinglist" JSON; an empty or missing value gives an empty
     * list.
     */
    public final void refreshSelectFiles() {
        LogUtil.debug("VoiceChangingActivity","refreshSelectFiles--->");
        String body = ConfigStore.getString(getApplicationContext(), "changinglist", "");
        List<ChangingBeans> temps = null;
        if (!TextUtils.isEmpty(body)) {
            Gson gson = new Gson();
            temps = gson.fromJson(body, new TypeToken<List<ChangingBeans>>() {
            }.getType());
        } else {
            temps = new ArrayList<>();
        }
        LogUtil.debug("VoiceChangingActivity","-->temps=" + temps.size());
        selectBeans.clear();
        selectBeans.addAll(temps);
        selectListAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads storageBeans from the database and redraws the all-presets list.
     */
    public void refreshStorageFiles(){
        LogUtil.debug("VoiceChangingActivity","refreshStorageFiles()--->");
        storageBeans.clear();
        storageBeans.addAll(getStorageBeans());
        allListAdapter.notifyDataSetChanged();
    }

    /**
     * Streams the input PCM through the engine in chunks of up to 1920 bytes (640*3) and writes
     * whatever the engine returns. A 4000-byte file read in full chunks goes through as 1920, 1920
     * and a 160-byte copy. Any exception is swallowed and the method returns false, with the
     * output possibly partly written; true is returned only after the whole input has been
     * processed and the output closed.
     */
    public boolean convertRawFile(String inputPath, String outputPath) {
        boolean result = false;
        byte[] bytes = new byte[640*3];

        try (FileInputStream in = new FileInputStream(inputPath);
             FileOutputStream out = new FileOutputStream(outputPath)) {

            // The engine is primed before the first real chunk, so the effect starts on the
            // recording with five blocks of silence already processed.
            warmUpEngine();
            int c;
            while ((c = in.read(bytes)) != -1) {
                Log.e("VoiceChangingActivity", "c=" + c);
                // The amount written comes from the array the engine returns, not from the count
                // read. A short last read hands over only its c bytes.
                byte[] buffer = AudioEngine.getInstance().noDeviceProcess(c == bytes.length ? bytes : Arrays.copyOf(bytes, c));
                out.write(buffer, 0, buffer.length);
            }
            // try-with-resources closes both streams again on exit; the explicit close here
            // ensures the output is flushed and closed before success is reported.
            in.close();
            out.flush();
            out.close();
            result = true;
        }catch (Exception ex){

        }
        return result;
    }

    /**
     * Feeds five zero-filled blocks of 1920 bytes through the engine and discards the output.
     */
    public final void warmUpEngine() {
        byte[] inData=new byte[640*3];
        AudioEngine.getInstance().noDeviceProcess(inData);
        AudioEngine.getInstance().noDeviceProcess(inData);
        AudioEngine.getInstance().noDeviceProcess(inData);
        AudioEngine.getInstance().noDeviceProcess(inData);
        AudioEngine.getInstance().noDeviceProcess(inData);
    }

    /**
     * Parses each database row's content JSON into a ChangingBeans, keeping the order the DAO
     * returns.
     */
    public final List<ChangingBeans> getStorageBeans(){
        List<ChangingBeans> tempList = new ArrayList<>();
        List<VoiceChangeData> temps = MyApp.getDatabase().getVoiceChangeDao().getAll();
        Gson gson = new Gson();
        for (int i = 0; i < temps.size(); i++) {
            VoiceChangeData voiceChangeData = temps.get(i);
            ChangingBeans beans = gson.fromJson(voiceChangeData.content, ChangingBeans.class);
            tempList.add(beans);
        }
        return tempList;
    }

    /**
     * Creates a new recorder whose wave baseline is half the surface height and which writes the
     * raw and WAV files named by mFileName into the changing record directories. The callback
     * returns true without acting on any message.
     */
    public final void startRecording() {
        recorder = new WaveCanvas();
        recorder.baseLine = wavesfv.getHeight() / 2;
        recorder.Start(audioRecord, bufferSizeInBytes, wavesfv, mFileName, FileUtil.getRecordChangingRawDir(context),FileUtil.getRecordChangingWaveDir(context), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });
    }

    /**
     * Calls the platform unbind only after a connection was recorded.
     */
    public final void unbindService() {
        LogUtil.debug("VoiceChangingActivity", "unbindService(connection)");
        if (isBindService) {
            unbindService(connection);
        }
    }

    /**
     * Shows the total and elapsed times, moves the waveform's play marker, and pauses at the end
     * of the window; an end of 65000 ms shows as "01:05". Must run with a non-null player.
     */
    public final void updatePlayback() {
        tv_total_time.setText(formatTime(mPlayEndMsec));
        int playTimePassed = player.getCurrentPosition();
        tv_play_time.setText(formatTime(playTimePassed));
        int playProgress = waveview.millisecsToPixels(playTimePassed);
        waveview.setPlayback(playProgress);
        // At or past the end the waveform is marked finished and the loop is stopped by removing
        // what=100.
        if (playTimePassed >= mPlayEndMsec) {
            waveview.setPlayFinish(1);
            if (player != null && player.isPlaying()) {
                player.pause();
                progressHandler.removeMessages(100);
            }
        } else {
            waveview.setPlayFinish(0);
        }
        waveview.invalidate();
    }

    /**
     * Drives the progress display: each what=100 message updates the views and, while playing,
     * schedules the next one 10 ms later.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updatePlayback();
            // rescheduled under what=100 only while the player plays, so a pause or the end stops
            // the loop
            if (player.isPlaying()) {
                progressHandler.sendEmptyMessageDelayed(100, 10);
            }
        }
    };

    /**
     * Formats milliseconds as a GMT date so mm:ss shows elapsed time in any local zone; 65000
     * gives "01:05", and hours are dropped, so 3665000 also gives "01:05".
     */
    public String formatTime(int pos) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(pos));
    }
    /**
     * Copies one stored preset's parameters into the engine's offline settings: pitch, tempo and
     * rate, five equaliser bands, five reverb values, and the autotalent fields sent as strings.
     */
    public final void applyEffectParams(int selectedPosition){
        ChangingBeans beans = storageBeans.get(selectedPosition);
        float eq_pitch = beans.getEq_pitch();
        float eq_rate = beans.getEq_rate();
        float eq_tempo = beans.getEq_tempo();
        float eq_60Hz = beans.getEq_60Hz();
        float eq_230Hz = beans.getEq_230Hz();
        float eq_910Hz = beans.getEq_910Hz();
        float eq_3600Hz = beans.getEq_3600Hz();
        float eq_14000Hz = beans.getEq_14000Hz();
        float reverb_roomsize = beans.getReverb_roomsize();
        float reverb_damp = beans.getReverb_damp();
        float reverb_dry = beans.getReverb_dry();
        float reverb_wet = beans.getReverb_wet();
        float reverb_width = beans.getReverb_width();
        float tune = beans.getTune();
        float fixed = beans.getFixed();
        float pull = beans.getPull();
        String key = beans.getKey();
        float amount = beans.getAmount();
        float smooth = beans.getSmooth();
        float shift = beans.getShift();
        float scwarp = beans.getScwarp();
        float lfoamp = beans.getLfoamp();
        float lforate = beans.getLforate();
        float lfoshape = beans.getLfoshape();
        float lfosymm = beans.getLfosymm();
        float lfoquant = beans.getLfoquant();
        float fcorr = beans.getFcorr();
        float fwarp = beans.getFwarp();
        float mix = beans.getMix();
        // A rate of 0 sets both rate and tempo to 1; otherwise tempo is the inverse of rate, so a
        // rate of 1.25 gives a tempo of 0.8.
        if (eq_rate == 0) {
            eq_rate = 1;
            eq_tempo = 1;
        } else {
            eq_tempo = 1 / eq_rate;
        }
        soundTouch[1]=eq_pitch;
        soundTouch[0]=eq_tempo;
        soundTouch[2]=eq_rate;
        //eq
        eq[0]=(int)eq_60Hz;
        eq[1]=(int)eq_230Hz;
        eq[2]=(int)eq_910Hz;
        eq[3]=(int)eq_3600Hz;
        eq[4]=(int)eq_14000Hz;
        //reverb
        reverb[0]=reverb_roomsize;
        reverb[1]=reverb_damp;
        reverb[2]=reverb_dry;
        reverb[3]=reverb_wet;
        reverb[4]=reverb_width;
        AudioEngine.getInstance().noDeviceSetSoundTouchValue(soundTouch);
        AudioEngine.getInstance().noDeviceSetEqBandValue(eq);
        AudioEngine.getInstance().noDeviceSetReverbValue(reverb);
        //自动调音
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_tune",""+tune);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fixed",""+fixed);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_pull",""+pull);
        // A null key is sent as "~" instead of the text "null".
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_key",""+(key != null ? key : "~"));
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_amount",""+amount);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_smooth",""+smooth);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_shift",""+shift);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_scwarp",""+scwarp);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfoamp",""+lfoamp);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lforate",""+lforate);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfoshape",""+lfoshape);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfosymm",""+lfosymm);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfoquant",""+lfoquant);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fcorr",""+fcorr);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fwarp",""+fwarp);
        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_mix",""+mix);

    }
    /**
     * BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected fills
     * localService once the binding is made.
     */
    public final void bindService() {
        Intent i = new Intent(this, LocalService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Runs a 30-second countdown that ticks once a second, and on finishing ends the recording
     * just as the stop button does, except that selectedPosition is left unchanged.
     */
    public final void startRecordCountdown() {
        int time = 30;
        countDownTimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down: 29950 ms remaining shows 29.
                long num = millisUntilFinished / 1000;
                // 判断是否小于10
                String time = "";
                // Both branches give the same text.
                if (num < 10) {
                    time = num + "";
                } else {
                    time = num + "";
                }
                tv_recording_time.setText(getResources().getText(R.string.custom_recording_txt)+"(" + time + ")");
            }

            @Override
            public void onFinish() {
                //停止录音
                ll_add_record.setVisibility(View.VISIBLE);
                fl_changing_record.setVisibility(View.GONE);
                fl_changing_full.setVisibility(View.GONE);
                isCanRecord = true;
                LogUtil.debug("VoiceChangingActivity","停止录音");
                if (recorder != null) {
                    recorder.Stop();
                    recorder = null;
                }
                //重置数据
                resetFiles();
            }
        };
        countDownTimer.start();
    }

    /**
     * Builds a modal confirmation dialog for deleting one preset; it cannot be dismissed by back
     * or an outside tap, only by its two buttons.
     */
    public final void showDeleteDialog(ChangingBeans item){
        deleteDialog = new Dialog(context);
        deleteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.dialog_delete);
        deleteDialog.setTitle(null);
        deleteDialog.setCancelable(false);
        deleteDialog.setCanceledOnTouchOutside(false);

        TextView title = (TextView) deleteDialog.findViewById(R.id.tv_title);
        title.setText("确定要删除 " + item.getName() + " 吗？");
        Button cancel_btn = (Button) deleteDialog.findViewById(R.id.btn_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });
        Button confirm_btn = (Button) deleteDialog.findViewById(R.id.btn_confirm);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the database row and the stored selection entry, then reloads both lists
                // from their stores so the screen matches what was saved.
                ToastUtil.showToast(item.getName()+" 已删除");
                deleteDialog.dismiss();
                //删除当前文件
                deleteFromStorage(item);
                //列表里面也从已选择列表中移除这个文件
                removeFromSelection(item);
                refreshStorageFiles();
                refreshSelectFiles();
            }
        });
        deleteDialog.show();
        Window window = deleteDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The dialog takes 80% of the display width: on a 1080-pixel display that is 864 pixels.
        params.width = (int) (window.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        window.setAttributes(params);
    }

    /**
     * Looks up the database row by the preset's name and deletes it; the in-memory lists are
     * rebuilt afterwards by the caller's refreshes.
     */
    public final void deleteFromStorage(ChangingBeans item) {
        LogUtil.debug("VoiceChangingActivity", "remove->");
        VoiceChangeDao dao = MyApp.getDatabase().getVoiceChangeDao();
        VoiceChangeData data = dao.findByName(item.getName());
        dao.delete(data);

        List<ChangingBeans> storageBeans = getStorageBeans();
        for (int i = 0; i < storageBeans.size(); i++) {
            ChangingBeans beans = storageBeans.get(i);
            if (beans.name.equals(item.getName())) {
                if(!item.getName().equals("原音")){
                    storageBeans.remove(i);
                }
            }
        }
    }

    /**
     * Reads the stored selection JSON, drops the entry with this name unless the name is 原音,
     * writes the list back and marks the floating menu stale.
     */
    public final void removeFromSelection(ChangingBeans item) {
        LogUtil.debug("VoiceChangingActivity", "remove->");
        String body = ConfigStore.getString(getApplicationContext(), "changinglist", "");
        List<ChangingBeans> temps = null;
        if (!TextUtils.isEmpty(body)) {
            Gson gson = new Gson();
            temps = gson.fromJson(body, new TypeToken<List<ChangingBeans>>() {
            }.getType());
            LogUtil.debug("VoiceChangingActivity", "temps=" + temps.size());
        } else {
            temps = new ArrayList<>();
        }
        for (int i = 0; i < temps.size(); i++) {
            ChangingBeans beans = temps.get(i);
            if (beans.name.equals(item.getName())) {
                if(!item.getName().equals("原音")){
                    temps.remove(i);
                }
            }
        }
        LogUtil.debug("VoiceChangingActivity", "temps=" + temps.size());
        body = new Gson().toJson(temps);
        ConfigStore.putString(getApplicationContext(), "changinglist", body);
        // the floating menu reloads the list on its next show
        MyApp.floatMenuStale = true;
    }

    /**
     * Called on the UI thread from the loader's posted update. Nothing happens until a player
     * exists.
     */
    public final synchronized void startPlayback(int position) {
        // Called before any file has loaded, it does nothing.
        if (player == null) {
            return;
        }
        if (player != null && player.isPlaying()) {
            player.pause();
            progressHandler.removeMessages(100);//停止更新播放进度
        }

        // Converts the pixel position to the start time and takes the file's full length as the
        // end; position 0 starts at the beginning.
        mPlayStartMsec = waveview.pixelsToMillisecs(position);
        mPlayEndMsec = waveview.pixelsToMillisecsTotal();
        // On completion the play marker is cleared with -1, the times are shown once more, and the
        // progress loop is stopped.
        player.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                waveview.setPlayback(-1);
                updatePlayback();
                progressHandler.removeMessages(100);//停止更新播放进度
                Toast.makeText(getApplicationContext(), "播放完成", Toast.LENGTH_LONG).show();
            }
        });
        // Seek and start come before the first what=100 message, so the progress loop begins with
        // the player already running.
        player.seekTo(mPlayStartMsec);
        player.start();
        Message msg = new Message();
        msg.what = 100;
        progressHandler.sendMessage(msg);
    }

    /**
     * Rewrites the stored selection with this preset at the end: an entry of the same name is
     * removed first, so re-adding one stores its current parameters. The JSON is written and the
     * floating menu marked stale only when the list holds no equal item after that removal.
     */
    public final void addToSelection(ChangingBeans item) {
        LogUtil.debug("VoiceChangingActivity", "add->");
        String body = ConfigStore.getString(getApplicationContext(), "changinglist", "");
        List<ChangingBeans> temps = null;
        if (!TextUtils.isEmpty(body)) {
            Gson gson = new Gson();
            temps = gson.fromJson(body, new TypeToken<List<ChangingBeans>>() {
            }.getType());
            LogUtil.debug("VoiceChangingActivity", "temps=" + temps.size());
        } else {
            temps = new ArrayList<>();
        }

        for (int i = 0; i < temps.size(); i++) {
            ChangingBeans beans = temps.get(i);
            if (beans.name.equals(item.getName())) {
                temps.remove(i);
            }
        }
        if(!temps.contains(item)) {
            temps.add(item);
            body = new Gson().toJson(temps);
            ConfigStore.putString(getApplicationContext(), "changinglist", body);
            MyApp.floatMenuStale = true;
        }
    }
}
