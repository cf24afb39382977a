/*
 * Lets the user record up to 30 seconds of mono 48 kHz microphone audio, shape it with pitch,
 * rate, five EQ bands, reverb, autotune and DRC controls, hear the processed result, and save the
 * settings as a named preset. Each slider listener writes its value into a field and into an array
 * for AudioEngine's no-device setters; the pitch, rate, EQ and reverb listeners also send it
 * straight to the live engine with control(1, ...). Pressing play pushes the stored values to the
 * no-device path, processes the raw recording on the disk executor, converts it to WAV and reloads
 * the waveform with playback on. Saving turns the fields into Gson JSON in a database row and
 * finishes with RESULT_OK.
 */
package ai.fenrinia.myzenia.ui.activity;

import sdk.audio.usb.util.AudioEngine;
import sdk.audio.usb.util.DeviceState;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.AutoTuneBeans;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.beans.DrcBeans;
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.myzenia.ui.adapter.AutoTuneAdapter;
import ai.fenrinia.myzenia.ui.adapter.DrcAdapter;
import ai.fenrinia.usb.service.BaseLocalService;

import app.data.VoiceChangeData;
import app.file.ConfigStore;
import app.file.FileUtil;
import app.file.LogUtil;
import app.file.ToastUtil;

import com.cokus.wavelibrary.draw.WaveCanvas;
import com.cokus.wavelibrary.utils.SamplePlayer;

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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cokus.wavelibrary.utils.SoundFile;
import com.cokus.wavelibrary.view.WaveSurfaceView;
import com.cokus.wavelibrary.view.WaveformView;
import com.google.gson.Gson;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CustomChangingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Base name for the recording. WaveCanvas gets it with the raw and wave directories, and
     * prepareAudioFiles looks for <name>.raw and <name>.wav there and builds the <name>_effect
     * pair from it, so changing it moves both the recording and the processed output.
     */
    public String fileBaseName = "changing_user_48k";
    public Context context;
    public ImageView backButton;
    public ImageView earDisableIcon;

    public ImageView recordIcon;
    public ImageView playIcon;
    public ImageView recordStopIcon;
    public ImageView autotuneIcon;
    public TextView autotuneText;
    public FrameLayout fullRecordLayout;
    public FrameLayout recordProgressLayout;
    /**
     * waveSurfaceView draws the live wave while recording; waveformView shows the loaded file and
     * the playhead.
     */
    public WaveSurfaceView waveSurfaceView;
    public WaveformView waveformView;

    public LinearLayout recordingLayout;
    public LinearLayout customEffectLayout;
    public ImageView earbackIcon;
    public TextView earbackText;
    public LinearLayout earbackLayout;
    public TextView recordingTimeText;
    public AudioRecord audioRecord; //录音对象
    public WaveCanvas recorder;
    public Dialog editDialog;
    public SamplePlayer player;
    public CountDownTimer recordCountDown; //录音倒计时
    /**
     * Set to 1 when play is tapped, even if the ear-back check then refuses, and back to 0 by
     * stopRecording.
     */
    public int playState; //播放状态 0 停止 1 播放
    public Thread loadThread;
    public SoundFile soundFile;
    public static int barCount = 20;
    /**
     * Start offset in milliseconds, converted from the pixel passed to startPlayback.
     */
    public int startPosition;
    /**
     * Length of the loaded audio in milliseconds, taken from waveformView. The playhead loop and
     * updatePlaybackUi pause playback once the player position reaches it. Both offsets are set
     * only by startPlayback, so they stay 0 until playback first starts.
     */
    public int totalLength;

    public LinearLayout voiceChangeLayout;
    public ImageView voiceChangeIcon;
    public TextView voiceChangeText;
    public LinearLayout mixLayout;
    public ImageView mixIcon;
    public TextView mixText;
    public LinearLayout drcLayout;
    public ImageView drcIcon;
    public TextView drcText;
    public LinearLayout saveLayout;
    public LinearLayout voiceChangeContentLayout;
    public LinearLayout mixContentLayout;
    public LinearLayout autotuneLayout;
    public LinearLayout drcContentLayout;

    public RangeSeekBar pitchSeekBar;
    public RangeSeekBar rateSeekBar;

    public VerticalRangeSeekBar sb60Hz;
    public VerticalRangeSeekBar sb230Hz;
    public VerticalRangeSeekBar sb910Hz;
    public VerticalRangeSeekBar sb3600Hz;
    public VerticalRangeSeekBar sb14000Hz;

    public TextView pitchText;
    public TextView rateText;
    public LinearLayout pitchAddLayout;
    public LinearLayout pitchSubLayout;
    public LinearLayout rateAddLayout;
    public LinearLayout rateSubLayout;

    public TextView text60Hz;
    public TextView text230Hz;
    public TextView text910Hz;
    public TextView text3600Hz;
    public TextView text14000Hz;

    public RangeSeekBar roomSizeSeekBar;
    public RangeSeekBar dampSeekBar;
    public RangeSeekBar drySeekBar;
    public RangeSeekBar wetSeekBar;
    public RangeSeekBar widthSeekBar;
    public TextView roomSizeText;
    public TextView dryText;
    public TextView wetText;
    public TextView dampText;
    public TextView widthText;
    public LinearLayout roomSizeAddLayout;
    public LinearLayout roomSizeSubLayout;
    public LinearLayout dampAddLayout;
    public LinearLayout dampSubLayout;
    public LinearLayout dryAddLayout;
    public LinearLayout drySubLayout;
    public LinearLayout wetAddLayout;
    public LinearLayout wetSubLayout;
    public LinearLayout widthAddLayout;
    public LinearLayout widthSubLayout;

    /**
     * Pitch is kept as the raw slider value. eqRate and eqTempo hold the pair computeRateFactors
     * returns, each the reciprocal of the other, e.g. 1.25 and 0.8 for a slider at 0.25.
     */
    public float eqPitch;
    public float eqRate;
    public float eqTempo;
    /**
     * The five band fields hold slider dB times 100. A slider at 3 dB stores 300, which is what
     * gets saved, and onCreate divides by 100 again to put the slider back at 3.
     */
    public float eq60Hz;
    public float eq230Hz;
    public float eq910Hz;
    public float eq3600Hz;
    public float eq14000Hz;

    /**
     * Reverb defaults. They equal reverbValues' initial entries and the positions resetSeekBars
     * restores, and are overwritten from the preset and by each reverb slider.
     */
    public float roomSize = 0.0f;
    public float damp = 0.5f;
    public float dry = 0.5f;
    public float wet = 0.5f;
    public float width = 0.5f;

    /**
     * Autotune parameters. They are seeded from the preset in onCreate, shown as rows by
     * initAutoTuneList, updated by autoTuneListener, and pushed to the no-device path when play is
     * tapped.
     */
    public float tune = 440f;
    public float fixed = 0f;
    public float pull = 0f;
    /**
     * Autotune key saved with a preset: the checked radio button's text, or "~" when the Off
     * button is checked.
     */
    public String key = "~";
    public float amount = 0f;
    public float smooth = 0f;
    public float shift = 0f;
    public float scwarp = 5f;
    public float lfoAmp = 0f;
    public float lfoRate = 0f;
    public float lfoShape = 0f;
    public float lfoSymm = 0f;
    public float lfoQuant = 0f;
    public float fcorr = 0f;
    public float fwarp = 0.1f;
    public float mix = 1.0f;

    /**
     * Highlight flags toggled by tapping a DRC row's name. Rows 3 to 7 share dacDrcOn and rows 8
     * to 12 share adcDrcOn, so any name in a block flips that block's flag.
     */
    public boolean micDrcOn = false;
    public boolean speakDrcOn = false;
    public boolean sidetoneDrcOn = false;
    public boolean dacDrcOn = false;
    public boolean adcDrcOn = false;

    /**
     * DRC values, written by drcListener after an (int) cast. Unlike the other settings, the save
     * dialog does not copy them into a preset, and drcListener does not pass them to AudioEngine.
     */
    public int micVolume = 20;
    public int speakerVolume = 60;
    public int sidetoneVolume = 10;
    public int dac100 = 12;
    public int dac300 = 12;
    public int dac875 = 12;
    public int dac2400 = 12;
    public int dac6900 = 12;
    public int adc100 = 12;
    public int adc300 = 12;
    public int adc875 = 12;
    public int adc2400 = 12;
    public int adc6900 = 12;
    public int nsMode = 0;
    public int atMode = 1;
    public int rtMode = 3;
    public int selMode = 0;
    public int ltMode = 0;
    public int ntMode = 4;
    public int ctMode = 22;
    public int etMode = 38;
    public int csMode = 3;
    public int esMode = 0;

    /**
     * Values for noDeviceSetSoundTouchValue. Index 0 is tempo, 1 is pitch and 2 is rate, the slots
     * the rate and pitch listeners fill.
     */
    public float[] soundTouchValues = {1.0f, -0.318f, 1.0f};
    /**
     * Per-band values for noDeviceSetEqBandValue in the order 60, 230, 910, 3600 and 14000 Hz.
     * Each is the slider value times 100, truncated to int.
     */
    public int[] eqBandValues = {0, 0, 0, 0, 0};
    /**
     * Reverb values for noDeviceSetReverbValue in the order room size, damp, dry, wet, width,
     * matching the slot each reverb listener writes.
     */
    public float[] reverbValues = {0.0f, 0.5f, 0.5f, 0.5f, 0.5f};

    /**
     * Screen density, read in loadSoundFile for WaveformView.recomputeHeights.
     */
    public float density;
    /**
     * Mirror of the persisted ear-back flag. onCreate reads it only when a device is connected,
     * and the ear-back button flips it.
     */
    public boolean earBackOn;
    /**
     * True from onServiceConnected until onServiceDisconnected. It guards unbindService and the
     * ear-back calls on localService, which stays null until the connection arrives.
     */
    public boolean serviceBound;
    public LocalService localService;
    /**
     * Binding is asynchronous. The binder is cast to BaseLocalService.LocalBinder, so LocalService
     * must hand out that binder type or the cast throws.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localService = (LocalService) ((BaseLocalService.LocalBinder) service).getService();
            serviceBound = true;
            LogUtil.i("CustomChangingActivity", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            LogUtil.i("CustomChangingActivity", "onServiceDisconnected");
        }
    };
    /**
     * Each prepareAudioFiles call rebuilds these four files. mFile and pcmFile fall back to the
     * default sample when no user recording exists, while the effect pair always points at the
     * <name>_effect paths.
     */
    public File mFile;
    public File pcmFile;
    public File effectRawFile;
    public File effectWavFile;
    /**
     * Which file LoadSoundThread loads: 0 the recording mFile, otherwise alternateFile (the
     * processed effect WAV that iv_play writes).
     */
    public int sourceMode;
    public File alternateFile;
    /**
     * Redraws the waveform playhead and reposts itself every 10 ms while the player plays. The
     * loop runs on the thread that created the activity. Once the position reaches totalLength,
     * the finish flag is set and playback is paused.
     */
    public Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int curTime = player.getCurrentPosition();
            int playheadPixel = waveformView.millisecsToPixels(curTime);
            waveformView.setPlayback(playheadPixel);
            // totalLength is set by startPlayback, which also posts the first message, so the loop
            // starts only after that value is in place.
            if (curTime >= totalLength) {
                waveformView.setPlayFinish(1);
                if (player != null && player.isPlaying()) {
                    player.pause();
                    playbackHandler.removeMessages(100);
                }
            } else {
                waveformView.setPlayFinish(0);
            }
            waveformView.invalidate();

            // A fresh Message is built each round because the Looper recycles a handled Message
            // and it must not be sent again. Reposting only while playing ends the loop once the
            // player pauses or stops.
            Message message = new Message();
            message.what = 100;
            if (player.isPlaying()) {
                playbackHandler.sendMessageDelayed(message, 10);
            }
        }
    };

    /**
     * Backs the autotune RecyclerView. initAutoTuneList fills it with the same bean objects held
     * in the fields below, so autoTuneListener's setValue calls change the rows the adapter draws.
     */
    public List<AutoTuneBeans> autoTuneList = new ArrayList<>();
    public RecyclerView autoTuneRecycler;
    public AutoTuneAdapter autoTuneAdapter;

    public RadioGroup autotuneRadioGroup;
    public LinearLayout autotuneModeLayout;

    //调音菜单选择
    public AutoTuneBeans tuneBeans = new AutoTuneBeans();
    public AutoTuneBeans fixedBeans = new AutoTuneBeans();
    public AutoTuneBeans pullBeans = new AutoTuneBeans();
    public AutoTuneBeans amountBeans = new AutoTuneBeans();
    public AutoTuneBeans smoothBeans = new AutoTuneBeans();
    public AutoTuneBeans shiftBeans = new AutoTuneBeans();
    public AutoTuneBeans scwarpBeans = new AutoTuneBeans();
    public AutoTuneBeans lfoampBeans = new AutoTuneBeans();
    public AutoTuneBeans lforateBeans = new AutoTuneBeans();
    public AutoTuneBeans lfoshapeBeans = new AutoTuneBeans();
    public AutoTuneBeans lfosymmBeans = new AutoTuneBeans();
    public AutoTuneBeans lfoquantBeans = new AutoTuneBeans();
    public AutoTuneBeans fcorrBeans = new AutoTuneBeans();
    public AutoTuneBeans fwarpBeans = new AutoTuneBeans();
    public AutoTuneBeans mixBeans = new AutoTuneBeans();

    /**
     * Receives slider changes from AutoTuneAdapter and +/- steps from the row click handler. The
     * name picks the field and bean to update: "smooth" with 0.25 sets both smooth and smoothBeans
     * to 0.25, and the value then goes to the no-device path as "static_autotalent_smooth" =
     * "0.25". An unknown name updates nothing but is still sent to the engine.
     */
    public AutoTuneAdapter.AutoTuneValueListener autoTuneListener = new AutoTuneAdapter.AutoTuneValueListener() {
        @Override
        public void onValueChange(float value, String name) {
            switch (name){
                case "tune":
                    tune = value;
                    tuneBeans.setValue(tune);
                    break;
                case "fixed":
                    fixed = value;
                    fixedBeans.setValue(fixed);
                    break;
                case "pull":
                    pull = value;
                    pullBeans.setValue(pull);
                    break;
                case "amount":
                    amount = value;
                    amountBeans.setValue(amount);
                    break;
                case "smooth":
                    smooth = value;
                    smoothBeans.setValue(smooth);
                    break;
                case "shift":
                    shift = value;
                    shiftBeans.setValue(shift);
                    break;
                case "scwarp":
                    scwarp = value;
                    scwarpBeans.setValue(scwarp);
                    break;
                case "lfoamp":
                    lfoAmp = value;
                    lfoampBeans.setValue(lfoAmp);
                    break;
                case "lforate":
                    lfoRate = value;
                    lforateBeans.setValue(lfoRate);
                    break;
                case "lfoshape":
                    lfoShape = value;
                    lfoshapeBeans.setValue(lfoShape);
                    break;
                case "lfosymm":
                    lfoSymm = value;
                    lfosymmBeans.setValue(lfoSymm);
                    break;
                case "lfoquant":
                    lfoQuant = value;
                    lfoquantBeans.setValue(lfoQuant);
                    break;
                case "fcorr":
                    fcorr = value;
                    fcorrBeans.setValue(fcorr);
                    break;
                case "fwarp":
                    fwarp = value;
                    fwarpBeans.setValue(fwarp);
                    break;
                case "mix":
                    mix = value;
                    mixBeans.setValue(mix);
                    break;
            }

            // The value travels as Float.toString text, so 440 arrives as "440.0". This listener
            // leaves the live path untouched.
            AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_"+name, value + "");
        }
    };

    /**
     * Filled from the DRC_LIST string array by loadDrcList and shared with DrcAdapter. The
     * name-tap switch in initDrcList depends on this order, by position 0 to 12.
     */
    public List<DrcBeans> drcList = new ArrayList<>();
    /**
     * Scratch reference. loadDrcList leaves it on the last parsed row, and drcListener re-points
     * it before each setValue, so it has no set meaning between calls.
     */
    public DrcBeans drcBeans = new DrcBeans();

    public DrcAdapter drcAdapter;
    public RecyclerView drcRecycler;
    public DrcAdapter.DrcValueListener drcListener = new DrcAdapter.DrcValueListener() {
        @Override
        public void onValueChange(float value, String name) {
            // The names must match those the DRC adapter reports. An unknown name changes nothing
            // and logs nothing. drcBeans is pointed at the row that changed.
            for (DrcBeans row : drcList) {
                // The loop has no break, so if two rows share a name, the last one is the row
                // updated.
                if (row.getName().equals(name)) drcBeans = row;
            }
            // Each case casts with (int), which truncates toward zero: a slider value of 12.7
            // stores 12 and -0.5 stores 0. That int, not the raw float, is written back into the
            // row.
            switch (name) {
                case "mic":
                    micVolume = (int)value;
                    drcBeans.setValue(micVolume);
                    LogUtil.d("CustomChangingActivity", "mic: "+value);
                    break;
                case "speak":
                    speakerVolume = (int)value;
                    drcBeans.setValue(speakerVolume);
                    LogUtil.d("CustomChangingActivity", "speak: "+value);
                    break;
                case "sidetone":
                    sidetoneVolume = (int)value;
                    drcBeans.setValue(sidetoneVolume);
                    LogUtil.d("CustomChangingActivity", "sidetone: "+value);
                    break;
                case "dac_100Hz":
                    dac100 = (int)value;
                    drcBeans.setValue(dac100);
                    LogUtil.d("CustomChangingActivity", "dac_100Hz: "+value);
                    break;
                case "dac_300Hz":
                    dac300 = (int)value;
                    drcBeans.setValue(dac300);
                    LogUtil.d("CustomChangingActivity", "dac_300Hz: "+value);
                    break;
                case "dac_875Hz":
                    dac875 = (int)value;
                    drcBeans.setValue(dac875);
                    LogUtil.d("CustomChangingActivity", "dac_875Hz: "+value);
                    break;
                case "dac_2400Hz":
                    dac2400 = (int)value;
                    drcBeans.setValue(dac2400);
                    LogUtil.d("CustomChangingActivity", "dac_2400Hz: "+value);
                    break;
                case "dac_6900Hz":
                    dac6900 = (int)value;
                    drcBeans.setValue(dac6900);
                    LogUtil.d("CustomChangingActivity", "dac_6900Hz: "+value);
                    break;
                case "adc_100Hz":
                    adc100 = (int)value;
                    drcBeans.setValue(adc100);
                    LogUtil.d("CustomChangingActivity", "adc_100Hz: "+value);
                    break;
                case "adc_300Hz":
                    adc300= (int)value;
                    drcBeans.setValue(adc300);
                    LogUtil.d("CustomChangingActivity", "adc_300Hz: "+value);
                    break;
                case "adc_875Hz":
                    adc875 = (int)value;
                    drcBeans.setValue(adc875);
                    LogUtil.d("CustomChangingActivity", "adc_875Hz: "+value);
                    break;
                case "adc_2400Hz":
                    adc2400 = (int)value;
                    drcBeans.setValue(adc2400);
                    LogUtil.d("CustomChangingActivity", "adc_2400Hz: "+value);
                    break;
                case "adc_6900Hz":
                    adc6900 = (int)value;
                    drcBeans.setValue(adc6900);
                    LogUtil.d("CustomChangingActivity", "adc_6900Hz: "+value);
                    break;
                case "ns_mode":
                    nsMode = (int)value;
                    drcBeans.setValue(nsMode);
                    LogUtil.d("CustomChangingActivity", "ns_mode: "+value);
                    break;
                case "at":
                    atMode = (int)value;
                    drcBeans.setValue(atMode);
                    LogUtil.d("CustomChangingActivity", "at: "+value);
                    break;
                case "rt":
                    rtMode = (int)value;
                    drcBeans.setValue(rtMode);
                    LogUtil.d("CustomChangingActivity", "rt: "+value);
                    break;
                case "sel":
                    selMode = (int)value;
                    drcBeans.setValue(selMode);
                    LogUtil.d("CustomChangingActivity", "sel: "+value);
                    break;
                case "lt":
                    ltMode = (int)value;
                    drcBeans.setValue(ltMode);
                    LogUtil.d("CustomChangingActivity", "lt: "+value);
                    break;
                case "nt":
                    ntMode = (int)value;
                    drcBeans.setValue(ntMode);
                    LogUtil.d("CustomChangingActivity", "nt: "+value);
                    break;
                case "ct":
                    ctMode = (int)value;
                    drcBeans.setValue(ctMode);
                    LogUtil.d("CustomChangingActivity", "ct: "+value);
                    break;
                case "et":
                    etMode = (int)value;
                    drcBeans.setValue(etMode);
                    LogUtil.d("CustomChangingActivity", "et: "+value);
                    break;
                case "cs":
                    csMode = (int)value;
                    drcBeans.setValue(csMode);
                    LogUtil.d("CustomChangingActivity", "cs: "+value);
                    break;
                case "es":
                    esMode = (int)value;
                    drcBeans.setValue(esMode);
                    LogUtil.d("CustomChangingActivity", "es: "+value);
                    break;
            }
        }
    };

    /**
     * Preset passed in the "positionBeans" extra. When it is absent, every setting keeps its field
     * default.
     */
    public ChangingBeans changingBeans;
    /**
     * Set by initAudioRecord from AudioRecord.getMinBufferSize. It is used as the AudioRecord
     * buffer size and also passed to WaveCanvas.Start.
     */
    public int minBufferSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_changing_full);
        context = this;
        changingBeans = (ChangingBeans) getIntent().getSerializableExtra("positionBeans");
        if (changingBeans == null) {
            LogUtil.i("CustomChangingActivity", "null==positionBeans");
        } else {
            LogUtil.i("CustomChangingActivity", changingBeans.getName() + "");
            // Pitch, rate and tempo are taken as stored. The EQ bands are divided by 100 to turn
            // the stored value back into a slider position.
            eqPitch = changingBeans.getEq_pitch();
            eqRate = changingBeans.getEq_rate();
            eqTempo = changingBeans.getEq_tempo();
            eq60Hz = changingBeans.getEq_60Hz() / 100;
            eq230Hz = changingBeans.getEq_230Hz() / 100;
            eq910Hz = changingBeans.getEq_910Hz() / 100;
            eq3600Hz = changingBeans.getEq_3600Hz() / 100;
            eq14000Hz = changingBeans.getEq_14000Hz() / 100;

            roomSize = changingBeans.getReverb_roomsize();
            damp = changingBeans.getReverb_damp();
            dry = changingBeans.getReverb_dry();
            wet = changingBeans.getReverb_wet();
            width = changingBeans.getReverb_width();

            tune = changingBeans.getTune();
            fixed = changingBeans.getFixed();
            pull = changingBeans.getPull();
            // A preset without a key keeps "~", the Off value.
            key = changingBeans.getKey() != null ? changingBeans.getKey() : key;
            amount = changingBeans.getAmount();
            smooth = changingBeans.getSmooth();
            shift = changingBeans.getShift();
            scwarp = changingBeans.getScwarp();
            lfoAmp = changingBeans.getLfoamp();
            lfoRate = changingBeans.getLforate();
            lfoShape = changingBeans.getLfoshape();
            lfoSymm = changingBeans.getLfosymm();
            lfoQuant = changingBeans.getLfoquant();
            fcorr = changingBeans.getFcorr();
            fwarp = changingBeans.getFwarp();
            mix = changingBeans.getMix();
        }
        // The service arrives later through serviceConnection, so nothing else in onCreate may use
        // localService.
        bindLocalService();

        // Puts the live engine into this screen's state: sound-touch, effect and reverb processing
        // on, autotalent off until a key radio button sends autotalent_on. The numeric command is
        // passed through as is.
        AudioEngine.getInstance().control(1, "soundtouch_on", "");
        AudioEngine.getInstance().control(1, "aEffect_on", "");
        AudioEngine.getInstance().control(1, "reverb_on", "");
        AudioEngine.getInstance().control(1, "503", "");
        AudioEngine.getInstance().control(1, "reverb_copy_off", "");
        AudioEngine.getInstance().control(1, "autotalent_off", "");

        // bindViews must come first. It finds the seek bars and installs their listeners before
        // syncSeekBarsFromState moves the bars to the preset's values.
        bindViews();
        //初始化EQ
        syncSeekBarsFromState();

        // The ear-back button's look is restored only when a device is connected. Otherwise
        // earBackOn stays false and the button keeps its layout default.
        if (DeviceState.connected) {
            earDisableIcon.setImageResource((R.mipmap.img_device_connect));
            earBackOn = ConfigStore.getBoolean(context, "config_myzenia_ear_back", false);
            if (earBackOn) {
                earbackLayout.setBackground(getDrawable(R.drawable.shape_btn_press_use_instructions));
                earbackText.setTextColor(getColor(R.color.volume_text));
                earbackIcon.setImageResource((R.mipmap.img_icon_monitor_on));
            } else {
                earbackLayout.setBackground(getDrawable(R.drawable.shape_btn_use_instructions));
                earbackText.setTextColor(Color.parseColor("#FFFFFF"));
                earbackIcon.setImageResource((R.mipmap.img_icon_monitor));
            }
        }

        // Loads the current recording, or the default sample, into the waveform without starting
        // playback.
        prepareAudioFiles(false);

        // onRestart writes the same flag and config values again, so they hold each time the
        // screen comes back.
        MyApp.floatMenuStale = true;
        ConfigStore.putInt(context, "MIX_TYPE", 3);
        ConfigStore.putInt(context, "VOICE_CHANGING_TYPE", 0);

        // Runs after the preset fields are loaded, because each autotune row copies its field
        // value. DRC rows come from resources instead.
        initAutoTuneList();
        initDrcList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns off the sound-touch, effect and reverb processing that onCreate enabled, keeps
        // autotalent and reverb copy off, then drops the service binding.
        AudioEngine.getInstance().control(1, "autotalent_off", "");
        AudioEngine.getInstance().control(1, "soundtouch_off", "");
        AudioEngine.getInstance().control(1, "aEffect_off", "");
        AudioEngine.getInstance().control(1, "reverb_off", "");
        AudioEngine.getInstance().control(1, "reverb_copy_off", "");
        unbindLocalService();
    }

    @Override
    public void onPause() {
        super.onPause();
        //关闭播放
        if (player != null && player.isPlaying()) {
            player.pause();
        }

        // Sliders go back to neutral: 0 for pitch, rate, EQ and room size, and 0.5 for damp, dry,
        // wet and width.
        resetSeekBars();

        AudioEngine.getInstance().control(1, "autotalent_off", "");
        // Reverb copy is on while the screen is paused; onRestart turns it off again.
        AudioEngine.getInstance().control(1, "reverb_copy_on", "");
        // A recording in progress is abandoned. The countdown is cancelled, so its onFinish will
        // not run, and the recorder is stopped.
        if (recordCountDown != null) {
            //关闭30s倒计时
            recordCountDown.cancel();
            recordingTimeText.setVisibility(View.GONE);
        }
        if (recorder != null) {
            //结束录音
            recorder.Stop();
            recorder = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-applies the engine and config state that onCreate set up. Sound-touch, effect and
        // reverb are left as they were, since onPause does not turn them off.
        MyApp.floatMenuStale = true;
        AudioEngine.getInstance().control(1, "autotalent_off", "");
        AudioEngine.getInstance().control(1, "reverb_copy_off", "");
        AudioEngine.getInstance().control(1, "503", "");
        ConfigStore.putInt(context, "MIX_TYPE", 3);
        ConfigStore.putInt(context, "VOICE_CHANGING_TYPE", 0);
    }
    //结束录音相关
    public final void stopRecording() {
        // Ends a recording, whether the stop controls or the countdown reaching 0 triggered it. It
        // hides the recording overlay and makes the effect panel and ear-back button visible.
        fullRecordLayout.setVisibility(View.GONE);
        recordProgressLayout.setVisibility(View.GONE);

        //切换播放状态
        playState = 0;
        recordIcon.setImageResource(R.mipmap.ic_record_start);
        customEffectLayout.setVisibility(View.VISIBLE);
        earbackLayout.setVisibility(View.VISIBLE);
        // The recorder is stopped before resetPlaybackState reloads files from the paths
        // WaveCanvas was given.
        if (recorder != null) {
            //结束录音
            recorder.Stop();
            recorder = null;
        }
        if (recordCountDown != null) {
            recordCountDown.cancel();
            recordingTimeText.setVisibility(View.GONE);
        }
        // Live effects come back only when a device is present, matching the record handler, which
        // switched them off under the same check. Autotalent and reverb copy stay off.
        if (DeviceState.currentDevice != null) {
            AudioEngine.getInstance().control(1, "soundtouch_on", "");
            AudioEngine.getInstance().control(1, "aEffect_on", "");
            AudioEngine.getInstance().control(1, "reverb_on", "");
        }
        //重置播放控件
        resetPlaybackState();
    }

    public final void unbindLocalService() {
        LogUtil.i("CustomChangingActivity", "unbindService(connection)");
        // Unbinds only after a connection was made.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }
    //按播放进度刷新波形
    public final void updatePlaybackUi() {
        // Same playhead update as playbackHandler, but without reposting. The completion listener
        // uses it for a final redraw.
        int currentPlayTimeMills = player.getCurrentPosition();
        int currentPlayxPos = waveformView.millisecsToPixels(currentPlayTimeMills);
        waveformView.setPlayback(currentPlayxPos);
        if (currentPlayTimeMills >= totalLength) {
            waveformView.setPlayFinish(1);
            if (player != null && player.isPlaying()) {
                player.pause();
                playbackHandler.removeMessages(100);
            }
        } else {
            waveformView.setPlayFinish(0);
        }
        waveformView.invalidate();
    }

    public final List<DrcBeans> loadDrcList() {
        // Each string in the DRC_LIST array resource is one JSON object, parsed into a DrcBeans.
        // Rows are appended to the shared drcList, which is also what is returned, so the adapter,
        // drcListener and the click handlers all work on one list. initDrcList calls this once.
        String[] drcArray = getResources().getStringArray(R.array.DRC_LIST);
        Gson gson = new Gson();
        for (int i = 0; i < drcArray.length; i++) {
            drcBeans = gson.fromJson(drcArray[i], DrcBeans.class);
            drcList.add(drcBeans);
        }

        return drcList;
    }

    public final List<ChangingBeans> loadChangingList() {
        List<ChangingBeans> list = new ArrayList<>();
        // Each saved preset row holds its ChangingBeans as JSON in content. A new list is built on
        // each call.
        List<VoiceChangeData> changeDataList = MyApp.getDatabase().getVoiceChangeDao().getAll();
        Gson gson = new Gson();
        for (int i = 0; i < changeDataList.size(); i++) {
            list.add(gson.fromJson(changeDataList.get(i).content, ChangingBeans.class));
        }

        return list;
    }

    public final void showSaveDialog() {
        editDialog = new Dialog(context);
        // requestFeature must be called before setContentView; Android throws an exception
        // otherwise.
        editDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_changing_edit);
        editDialog.setTitle(null);
        editDialog.setCancelable(false);
        editDialog.setCanceledOnTouchOutside(false);

        // The default name is a constant prefix plus the month, day and time to the second, so
        // saves made in different seconds suggest different names.
        String timeString = new SimpleDateFormat("MMdd-HH:mm:ss").format(new Date());
        EditText fileNameEdit = (EditText) editDialog.findViewById(R.id.et_filename);
        fileNameEdit.setText("原创滤镜" + timeString);

        Button cancelBtn = (Button) editDialog.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog.dismiss();
            }
        });

        Button confirmBtn = (Button) editDialog.findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fileName = fileNameEdit.getText().toString();
                // TextUtils.isEmpty only catches null or zero length, so a name made of spaces is
                // accepted.
                if (TextUtils.isEmpty(fileName)) {
                    ToastUtil.show("保存失败，请输入变音名称");
                    return;
                }

                // The duplicate check uses exact, case-sensitive equals against every stored name.
                // On a match nothing is saved and the dialog stays open.
                List<ChangingBeans> changingList = loadChangingList();
                boolean isExist = false;
                for (int i = 0; i < changingList.size(); i++) {
                    if (changingList.get(i).name.equals(fileName)) {
                        isExist = true;
                    }
                }
                if (isExist) {
                    ToastUtil.show("保存失败，该文件名已存在");
                    return;
                }

                // This local shadows the field, so the preset the screen was opened with is left
                // unchanged and a new object is saved.
                ChangingBeans changingBeans = new ChangingBeans();
                changingBeans.setName(fileName);
                changingBeans.setEq_pitch(eqPitch);
                changingBeans.setEq_rate(eqRate);
                changingBeans.setEq_tempo(eqTempo);
                // EQ bands are saved as slider times 100, the scale onCreate divides back.
                changingBeans.setEq_60Hz(eq60Hz);
                changingBeans.setEq_230Hz(eq230Hz);
                changingBeans.setEq_910Hz(eq910Hz);
                changingBeans.setEq_3600Hz(eq3600Hz);
                changingBeans.setEq_14000Hz(eq14000Hz);

                changingBeans.setReverb_roomsize(roomSize);
                changingBeans.setReverb_damp(damp);
                changingBeans.setReverb_dry(dry);
                changingBeans.setReverb_wet(wet);
                changingBeans.setReverb_width(width);

                changingBeans.setTune(tune);
                changingBeans.setFixed(fixed);
                changingBeans.setPull(pull);
                // key is "~" unless the loaded preset had one or a non-Off autotune radio button
                // has been picked.
                changingBeans.setKey(key);
                changingBeans.setAmount(amount);
                changingBeans.setSmooth(smooth);
                changingBeans.setShift(shift);
                changingBeans.setScwarp(scwarp);
                changingBeans.setLfoamp(lfoAmp);
                changingBeans.setLfoquant(lfoQuant);
                changingBeans.setLforate(lfoRate);
                changingBeans.setLfoshape(lfoShape);
                changingBeans.setLfosymm(lfoSymm);
                changingBeans.setFcorr(fcorr);
                changingBeans.setFwarp(fwarp);
                changingBeans.setMix(mix);

                // After the row is written, the dialog closes and the screen finishes with
                // RESULT_OK and an empty intent for the caller.
                saveChangingBeans(changingBeans);
                editDialog.dismiss();
                Intent intent = new Intent();
                CustomChangingActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();

                ToastUtil.show("导入成功，新音效已置顶");
            }
        });
        editDialog.show();

        Window dialogWindow = editDialog.getWindow();
        // Window settings run after show(): transparent background, centred, width 80% of the
        // display, e.g. 864 px on a screen 1080 px wide.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        params.width = (int) (dialogWindow.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        dialogWindow.setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_record_start:
                // Recording is refused while ear-back monitoring is on with a device connected.
                // The same check guards play.
                if (DeviceState.connected && ConfigStore.getBoolean(context, "config_myzenia_ear_back", false)) {
                    ToastUtil.show("请先关闭耳返监听");
                    return;
                }

                // A second tap during a recording is ignored.
                if (recorder != null && recorder.isRecording) {
                    return;
                }
                LogUtil.i("CustomChangingActivity", "录音中...");

                // The AudioRecord is built first, WaveCanvas starts reading it, and then the 30 s
                // countdown begins. When a device is present, live effects are switched off;
                // stopRecording or the countdown's onFinish switch sound-touch, effect and reverb
                // back on.
                if (initAudioRecord()) {
                    startRecording();
                    startRecordCountdown();

                    //切换播放状态
                    recordIcon.setImageResource(R.mipmap.ic_record_stop);
                    if (DeviceState.currentDevice != null) {
                        AudioEngine.getInstance().control(1, "soundtouch_off", "");
                        AudioEngine.getInstance().control(1, "aEffect_off", "");
                        AudioEngine.getInstance().control(1, "reverb_off", "");
                        AudioEngine.getInstance().control(1, "reverb_copy_off", "");
                        AudioEngine.getInstance().control(1, "autotalent_off", "");
                    }

                    // The live waveform surface replaces the static waveform while recording.
                    fullRecordLayout.setVisibility(View.VISIBLE);
                    recordProgressLayout.setVisibility(View.VISIBLE);
                    recordingTimeText.setVisibility(View.VISIBLE);
                    waveSurfaceView.setVisibility(View.VISIBLE);
                    waveformView.setVisibility(View.INVISIBLE);

                    // Any playback is paused and its playhead loop stopped, so neither runs during
                    // the recording.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        playbackHandler.removeMessages(100);
                    }
                } else {
                    return;
                }
                break;
            case R.id.iv_play:
                playState = 1;

                if (DeviceState.connected && ConfigStore.getBoolean(context, "config_myzenia_ear_back", false)) {
                    ToastUtil.show("请先关闭耳返监听");
                    return;
                }
                // The arrays hold the last slider values, so the offline chain gets what the
                // sliders show, apart from the live path, which was set separately.
                AudioEngine.getInstance().noDeviceSetSoundTouchValue(soundTouchValues);
                AudioEngine.getInstance().noDeviceSetEqBandValue(eqBandValues);
                AudioEngine.getInstance().noDeviceSetReverbValue(reverbValues);

                // Every autotune value is resent, so rows the user never touched still reach the
                // no-device path. The key was already sent to that path when its radio button was
                // picked.
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_tune", tune+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fixed", fixed+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_pull", pull+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_amount", amount+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_smooth", smooth+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_shift", shift+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_scwarp", scwarp+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfoamp", lfoAmp+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lforate", lfoRate+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfoshape", lfoShape+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfosymm", lfoSymm+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_lfoquant", lfoQuant+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fcorr", fcorr+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fwarp", fwarp+"");
                AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_mix", mix+"");

                // Order matters here. Engine processing must finish first; WAV conversion and
                // reloading follow it on the same single-threaded disk executor, off the UI thread.
                // prepareAudioFiles(true) starts playback only after the new WAV has been written.
                try {
                    MyApp.getInstance().getAppExecutors().getDiskIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            // pcmFile is the default sample when nothing was recorded, so play
                            // works before any recording. A false result skips the WAV step and
                            // leaves the last loaded audio in place.
                            if (processRawFile(pcmFile.getAbsolutePath(), effectRawFile.getAbsolutePath())){
                                try {
                                    FileUtil.pcmToWav(effectRawFile.getAbsolutePath(),
                                            effectWavFile.getAbsolutePath(), 48000, (short) 1);
                                    // sourceMode and alternateFile are set on the executor thread
                                    // before prepareAudioFiles, so the load it starts picks up the
                                    // effect WAV.
                                    sourceMode = 1;
                                    alternateFile = effectWavFile;
                                    prepareAudioFiles(true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The +/- buttons move the left thumb by one step, the bar's range divided by
            // default_seekbar_scale_level, clamped to the range. With a -1..1 bar and a level of
            // 20 the step is 0.1, and 0.95 + 0.1 is clamped to 1.
            case R.id.iv_pitch_add:
                pitchSeekBar.setProgress(increasedProgress(pitchSeekBar));
                break;
            case R.id.iv_pitch_sub:
                pitchSeekBar.setProgress(decreasedProgress(pitchSeekBar));
                break;
            case R.id.iv_rate_add:
                rateSeekBar.setProgress(this.increasedProgress(rateSeekBar));
                break;
            case R.id.iv_rate_sub:
                rateSeekBar.setProgress(this.decreasedProgress(rateSeekBar));
                break;
            case R.id.iv_roomsize_add:
                roomSizeSeekBar.setProgress(this.increasedProgress(roomSizeSeekBar));
                break;
            case R.id.iv_roomsize_sub:
                roomSizeSeekBar.setProgress(this.decreasedProgress(roomSizeSeekBar));
                break;
            case R.id.iv_damp_add:
                dampSeekBar.setProgress(this.increasedProgress(dampSeekBar));
                break;
            case R.id.iv_damp_sub:
                dampSeekBar.setProgress(this.decreasedProgress(dampSeekBar));
                break;
            case R.id.iv_dry_add:
                drySeekBar.setProgress(this.increasedProgress(drySeekBar));
                break;
            case R.id.iv_dry_sub:
                drySeekBar.setProgress(this.decreasedProgress(drySeekBar));
                break;
            case R.id.iv_wet_add:
                wetSeekBar.setProgress(this.increasedProgress(wetSeekBar));
                break;
            case R.id.iv_wet_sub:
                wetSeekBar.setProgress(this.decreasedProgress(wetSeekBar));
                break;
            case R.id.iv_width_add:
                widthSeekBar.setProgress(this.increasedProgress(widthSeekBar));
                break;
            case R.id.iv_width_sub:
                widthSeekBar.setProgress(this.decreasedProgress(widthSeekBar));
                break;
            // Each of the four tab cases shows and highlights its own panel and hides and
            // un-highlights the other three. A new tab needs a case here and a matching hide block
            // in every existing case.
            case R.id.ll_voicechange:
                voiceChangeContentLayout.setVisibility(View.VISIBLE);
                voiceChangeText.setTextColor(getColor(R.color.selected_text_color_violet));
                voiceChangeIcon.setImageResource((R.mipmap.img_icon_eq_on));
                voiceChangeLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_press_use_instructions));

                mixContentLayout.setVisibility(View.GONE);
                mixText.setTextColor(Color.parseColor("#FFFFFF"));
                mixIcon.setImageResource((R.mipmap.img_icon_vox));
                mixLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                autotuneModeLayout.setVisibility(View.GONE);
                autotuneText.setTextColor(Color.parseColor("#FFFFFF"));
                autotuneIcon.setImageResource((R.mipmap.img_icon_vox));
                autotuneLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                drcContentLayout.setVisibility(View.GONE);
                drcText.setTextColor(Color.parseColor("#FFFFFF"));
                drcIcon.setImageResource((R.mipmap.img_icon_eq));
                drcLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));
                break;
            case R.id.ll_mix:
                mixContentLayout.setVisibility(View.VISIBLE);
                mixText.setTextColor(getColor(R.color.selected_text_color_violet));
                mixIcon.setImageResource((R.mipmap.img_icon_vox_on));
                mixLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_press_use_instructions));

                voiceChangeContentLayout.setVisibility(View.GONE);
                voiceChangeText.setTextColor(Color.parseColor("#FFFFFF"));
                voiceChangeIcon.setImageResource((R.mipmap.img_icon_eq));
                voiceChangeLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                autotuneModeLayout.setVisibility(View.GONE);
                autotuneText.setTextColor(Color.parseColor("#FFFFFF"));
                autotuneIcon.setImageResource((R.mipmap.img_icon_vox));
                autotuneLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                drcContentLayout.setVisibility(View.GONE);
                drcText.setTextColor(Color.parseColor("#FFFFFF"));
                drcIcon.setImageResource((R.mipmap.img_icon_eq));
                drcLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));
                break;
            case R.id.ll_autotune:
                autotuneModeLayout.setVisibility(View.VISIBLE);
                autotuneText.setTextColor(getColor(R.color.selected_text_color_violet));
                autotuneIcon.setImageResource((R.mipmap.img_icon_vox_on));
                autotuneLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_press_use_instructions));

                mixContentLayout.setVisibility(View.GONE);
                mixText.setTextColor(Color.parseColor("#FFFFFF"));
                mixIcon.setImageResource((R.mipmap.img_icon_vox));
                mixLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                voiceChangeContentLayout.setVisibility(View.GONE);
                voiceChangeText.setTextColor(Color.parseColor("#FFFFFF"));
                voiceChangeIcon.setImageResource((R.mipmap.img_icon_eq));
                voiceChangeLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                drcContentLayout.setVisibility(View.GONE);
                drcText.setTextColor(Color.parseColor("#FFFFFF"));
                drcIcon.setImageResource((R.mipmap.img_icon_eq));
                drcLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));
                break;
            case R.id.ll_drc:
                drcContentLayout.setVisibility(View.VISIBLE);
                drcText.setTextColor(getColor(R.color.selected_text_color_violet));
                drcIcon.setImageResource((R.mipmap.img_icon_vox_on));
                drcLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_press_use_instructions));

                autotuneModeLayout.setVisibility(View.GONE);
                autotuneText.setTextColor(Color.parseColor("#FFFFFF"));
                autotuneIcon.setImageResource((R.mipmap.img_icon_vox));
                autotuneLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                mixContentLayout.setVisibility(View.GONE);
                mixText.setTextColor(Color.parseColor("#FFFFFF"));
                mixIcon.setImageResource((R.mipmap.img_icon_vox));
                mixLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));

                voiceChangeContentLayout.setVisibility(View.GONE);
                voiceChangeText.setTextColor(Color.parseColor("#FFFFFF"));
                voiceChangeIcon.setImageResource((R.mipmap.img_icon_eq));
                voiceChangeLayout.setBackground(getResources().getDrawable(R.drawable.shape_btn_use_instructions));
                break;
            // The flag is persisted first, and the service is told to start or stop only when
            // bound; the button's look and earBackOn change either way. Without a device nothing
            // changes and a toast is shown.
            case R.id.ll_earback:
                if (DeviceState.connected) {
                    if (!earBackOn) {
                        ConfigStore.putBoolean(context, "config_myzenia_ear_back", true);
                        if (serviceBound) {
                            localService.startSelfEarback();
                        }

                        earBackOn = true;
                        earbackLayout.setBackground(getDrawable(R.drawable.shape_btn_press_use_instructions));
                        earbackText.setTextColor(getColor(R.color.volume_text));
                        earbackIcon.setImageResource((R.mipmap.img_icon_monitor_on));
                    } else {
                        ConfigStore.putBoolean(context, "config_myzenia_ear_back", false);
                        if (serviceBound) {
                            localService.stopSelfEarback();
                        }

                        earBackOn = false;
                        earbackLayout.setBackground(getDrawable(R.drawable.shape_btn_use_instructions));
                        earbackText.setTextColor(Color.parseColor("#FFFFFF"));
                        earbackIcon.setImageResource((R.mipmap.img_icon_monitor));
                    }
                } else {
                    ToastUtil.show("请插入设备");
                }
                break;
            // The stop icon and the recording layout both end the recording. fl_changing_full also
            // has this listener but no case, so taps on it fall to default and do nothing.
            case R.id.iv_record_stop:
            case R.id.ll_recording:
                LogUtil.i("CustomChangingActivity", "停止录音");
                stopRecording();
                break;
            case R.id.ll_save:
                showSaveDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the recorded raw PCM through the engine's no-device path and writes the result to
     * outputPath. Any exception makes it return false, and the caller then skips WAV conversion
     * and playback.
     */
    public boolean processRawFile(String inputPath, String outputPath) {
        boolean result = false;
        try (FileInputStream fis = new FileInputStream(inputPath);
             FileOutputStream fos = new FileOutputStream(outputPath)) {
            // The chunk size matches the silent buffers flushNoDeviceBuffer sends.
            byte[] buffer = new byte[1920];
            int c;
            byte[] output = null;
            // Silent priming goes through first and its output is discarded, so none of it reaches
            // the file.
            flushNoDeviceBuffer();
            while ((c = fis.read(buffer)) != -1) {
                Log.e("CustomChangingActivity", "c=" + c);
                // The engine's output length decides how much is written, and that length can
                // differ from c. A short last read hands over only its c bytes.
                output = AudioEngine.getInstance().noDeviceProcess(c == buffer.length ? buffer : Arrays.copyOf(buffer, c));
                // If the engine returned null, write would throw and the method returns false. An
                // empty input file makes no reads, which leaves an empty output and a true result.
                fos.write(output, 0, output.length);
            }
            fis.close();
            fos.flush();
            fos.close();
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public final void startRecordCountdown() {
        // Counts down 30 000 ms in 1000 ms ticks. A tick with 29 999 ms left shows 29; the label
        // is the custom_recording_txt string followed by the seconds in parentheses.
        recordCountDown = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                String timeStr = second + "";
                if (second < 10) timeStr = "" + second;
                recordingTimeText.setText(getResources().getText(R.string.custom_recording_txt) + "(" + timeStr + ")");
                // A tick can arrive with less than a second left. second is then 0 and the
                // recording ends here, and the cancel stops onFinish from also running.
                if (second <= 0) {
                    if (recordCountDown != null) {
                        recordCountDown.cancel();
                    }
                    stopRecording();
                }
            }

            // When the timer runs out, the recorder is stopped, the recording overlay hidden and
            // the effect panel and live effects restored, as stopRecording does.
            @Override
            public void onFinish() {
                fullRecordLayout.setVisibility(View.GONE);
                recordProgressLayout.setVisibility(View.GONE);
                if (DeviceState.currentDevice != null) {
                    AudioEngine.getInstance().control(1, "soundtouch_on", "");
                    AudioEngine.getInstance().control(1, "aEffect_on", "");
                    AudioEngine.getInstance().control(1, "reverb_on", "");
                }
                recordIcon.setImageResource(R.mipmap.ic_record_start);
                LogUtil.i("CustomChangingActivity", "停止录音");
                if (recorder != null) {
                    //结束录音
                    recorder.Stop();
                    recorder = null;
                }
                resetPlaybackState();
                customEffectLayout.setVisibility(View.VISIBLE);
                earbackLayout.setVisibility(View.VISIBLE);
            }
        };
        recordCountDown.start();
    }

    public boolean initAudioRecord() {
        // The minimum buffer size is requested for 48 kHz mono 16-bit PCM, and the same rate and
        // channel setting build the AudioRecord on the microphone.
        int sampleRateInHz = 48000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRateInHz, channelConfig, AudioFormat.ENCODING_DEFAULT, minBufferSize);

        return true;
    }
    public final void startRecording() {
        recorder = new WaveCanvas();
        // The wave is drawn around half the surface height, read when recording starts.
        recorder.baseLine = waveSurfaceView.getHeight() / 2;

        // WaveCanvas gets the AudioRecord, buffer size, surface, base name and both directories.
        // Its callback consumes every message and does nothing with it.
        recorder.Start(
                audioRecord,
                minBufferSize, waveSurfaceView, fileBaseName,
                FileUtil.getRecordChangingRawDir(context),
                FileUtil.getRecordChangingWaveDir(context), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return true;
                    }
                });
    }

    public final void initAutoTuneList() {
        autoTuneRecycler = (RecyclerView) findViewById(R.id.recycler_autotunelist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, OrientationHelper.VERTICAL, false);
        autoTuneRecycler.setLayoutManager(layoutManager);

        autoTuneAdapter = new AutoTuneAdapter(autoTuneList);
        autoTuneAdapter.setListener(autoTuneListener);
        autoTuneAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                // Taps on the slider are only logged. +/- taps compute the next value with
                // rowStep, pass it through autoTuneListener as a slider move would, then redraw
                // the row. With tune at 440, range 0..880 and a scale level of 20, the step is 44,
                // giving 484 or 396.
                if (id == R.id.sb_seekbar){
                    LogUtil.d("CustomChangingActivity","-------- sb_seebar short");
                } else if (id == R.id.iv_add || id == R.id.iv_sub) {
                    AutoTuneBeans item = autoTuneList.get(position);
                    autoTuneListener.onValueChange(rowStep(item.getValue(), item.getMin(), item.getMax(),
                            item.getInterval(), id == R.id.iv_add), item.getName());
                    adapter.notifyItemChanged(position);
                }
            }
        });

        // Long clicks are consumed by returning true and otherwise ignored.
        autoTuneAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                if (id == R.id.sb_seekbar){
                    LogUtil.d("CustomChangingActivity","-------- sb_seebar long");
                }
                return true;
            }
        });

        autoTuneRecycler.setAdapter(autoTuneAdapter);
        // Each attached row gets an empty click listener, so tapping a row outside its child views
        // does nothing.
        autoTuneRecycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });
        List<AutoTuneBeans> list = new ArrayList<>();

        // Ranges are 0..880 for tune, 0..10 for scwarp and -1..1 for every other row, all with a
        // 0.01 interval. name and value are set directly, and value comes from the field, that is,
        // from the preset or the default.
        tuneBeans.name = "tune";
        tuneBeans.value = tune;
        tuneBeans.setMax(880f);
        tuneBeans.setMin(0f);
        tuneBeans.setInterval(0.01f);

        fixedBeans.name = "fixed";
        fixedBeans.value = fixed;
        fixedBeans.setMax(1f);
        fixedBeans.setMin(-1f);
        fixedBeans.setInterval(0.01f);

        pullBeans.name = "pull";
        pullBeans.value = pull;
        pullBeans.setMax(1f);
        pullBeans.setMin(-1f);
        pullBeans.setInterval(0.01f);

        amountBeans.name = "amount";
        amountBeans.value = amount;
        amountBeans.setMax(1f);
        amountBeans.setMin(-1f);
        amountBeans.setInterval(0.01f);

        smoothBeans.name = "smooth";
        smoothBeans.value = smooth;
        smoothBeans.setMax(1f);
        smoothBeans.setMin(-1f);
        smoothBeans.setInterval(0.01f);

        shiftBeans.name = "shift";
        shiftBeans.value = shift;
        shiftBeans.setMax(1f);
        shiftBeans.setMin(-1f);
        shiftBeans.setInterval(0.01f);

        scwarpBeans.name = "scwarp";
        scwarpBeans.value = scwarp;
        scwarpBeans.setMax(10f);
        scwarpBeans.setMin(0f);
        scwarpBeans.setInterval(0.01f);

        lfoampBeans.name = "lfoamp";
        lfoampBeans.value = lfoAmp;
        lfoampBeans.setMax(1f);
        lfoampBeans.setMin(-1f);
        lfoampBeans.setInterval(0.01f);

        lforateBeans.name = "lforate";
        lforateBeans.value = lfoRate;
        lforateBeans.setMax(1f);
        lforateBeans.setMin(-1f);
        lforateBeans.setInterval(0.01f);

        lfoshapeBeans.name = "lfoshape";
        lfoshapeBeans.value = lfoShape;
        lfoshapeBeans.setMax(1f);
        lfoshapeBeans.setMin(-1f);
        lfoshapeBeans.setInterval(0.01f);

        lfosymmBeans.name = "lfosymm";
        lfosymmBeans.value = lfoSymm;
        lfosymmBeans.setMax(1f);
        lfosymmBeans.setMin(-1f);
        lfosymmBeans.setInterval(0.01f);

        lfoquantBeans.name = "lfoquant";
        lfoquantBeans.value = lfoQuant;
        lfoquantBeans.setMax(1f);
        lfoquantBeans.setMin(-1f);
        lfoquantBeans.setInterval(0.01f);

        fcorrBeans.name = "fcorr";
        fcorrBeans.value = fcorr;
        fcorrBeans.setMax(1f);
        fcorrBeans.setMin(-1f);
        fcorrBeans.setInterval(0.01f);

        fwarpBeans.name = "fwarp";
        fwarpBeans.value = fwarp;
        fwarpBeans.setMax(1f);
        fwarpBeans.setMin(-1f);
        fwarpBeans.setInterval(0.01f);

        mixBeans.name = "mix";
        mixBeans.value = mix;
        mixBeans.setMax(1f);
        mixBeans.setMin(-1f);
        mixBeans.setInterval(0.01f);

        // List order is display order. Each name must match a case in autoTuneListener, since that
        // name selects the field to update.
        list.add(tuneBeans);
        list.add(fixedBeans);
        list.add(pullBeans);
        list.add(amountBeans);
        list.add(smoothBeans);
        list.add(shiftBeans);
        list.add(scwarpBeans);
        list.add(lfoampBeans);
        list.add(lforateBeans);
        list.add(lfoshapeBeans);
        list.add(lfosymmBeans);
        list.add(lfoquantBeans);
        list.add(fcorrBeans);
        list.add(fwarpBeans);
        list.add(mixBeans);

        // The adapter was built on autoTuneList while it was empty. Adding to that same list and
        // notifying is what makes the rows appear.
        autoTuneList.addAll(list);
        autoTuneAdapter.notifyDataSetChanged();
    }

    public final void syncSeekBarsFromState() {
        // The rate slider shows a signed delta, not the rate, so eqRate is converted back. 1.25
        // gives 0.25 and 0.8 gives -0.25, and computeRateFactors turns each back into the same
        // rate.
        float adjustedRate = rateToSliderDelta(eqRate);
        pitchSeekBar.setProgress(eqPitch);
        rateSeekBar.setProgress(adjustedRate);

        // onCreate already divided the EQ fields by 100, so here they are slider positions.
        sb60Hz.setProgress(eq60Hz);
        sb230Hz.setProgress(eq230Hz);
        sb910Hz.setProgress(eq910Hz);
        sb3600Hz.setProgress(eq3600Hz);
        sb14000Hz.setProgress(eq14000Hz);

        roomSizeSeekBar.setProgress(roomSize);
        dampSeekBar.setProgress(damp);
        drySeekBar.setProgress(dry);
        wetSeekBar.setProgress(wet);
        widthSeekBar.setProgress(width);
    }

    public final void resetSeekBars() {
        pitchSeekBar.setProgress(0.0f);
        rateSeekBar.setProgress(0.0f);

        sb60Hz.setProgress(0.0f);
        sb230Hz.setProgress(0.0f);
        sb910Hz.setProgress(0.0f);
        sb3600Hz.setProgress(0.0f);
        sb14000Hz.setProgress(0.0f);

        roomSizeSeekBar.setProgress(0.0f);
        dampSeekBar.setProgress(0.5f);
        drySeekBar.setProgress(0.5f);
        wetSeekBar.setProgress(0.5f);
        widthSeekBar.setProgress(0.5f);
    }

    public final void resetPlaybackState() {
        // Selects the recording again instead of the effect WAV, then reloads it without playing.
        sourceMode = 0;
        prepareAudioFiles(false);
    }

    //处理文件前先送入几帧空数据
    public final void flushNoDeviceBuffer() {
        // One zero-filled buffer, the same size processRawFile reads, is fed five times, and the
        // outputs are discarded.
        byte[] buffer = new byte[1920];
        AudioEngine.getInstance().noDeviceProcess(buffer);
        AudioEngine.getInstance().noDeviceProcess(buffer);
        AudioEngine.getInstance().noDeviceProcess(buffer);
        AudioEngine.getInstance().noDeviceProcess(buffer);
        AudioEngine.getInstance().noDeviceProcess(buffer);
    }

    public final float[] computeRateFactors(float delta) {
        // Turns the signed slider delta into a rate/tempo pair that are reciprocals. 0.5 gives
        // rate 1.5 and tempo about 0.667, -0.5 gives rate about 0.667 and tempo 1.5, and 0 leaves
        // both at 1. Index 0 is rate and index 1 is tempo.
        float rate = 1.0f;
        float tempo = 1.0f;
        if (delta < 0.0f) {
            tempo = 1.0f + StrictMath.abs(delta);
            rate = 1.0f / tempo;
        } else if (delta > 0.0f) {
            rate = 1.0f + StrictMath.abs(delta);
            tempo = 1.0f / rate;
        }
        return new float[]{rate, tempo};
    }

    public final void initDrcList() {
        drcRecycler = (RecyclerView) findViewById(R.id.recycler_drclist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, OrientationHelper.VERTICAL, false);
        drcRecycler.setLayoutManager(layoutManager);
        // The adapter gets drcList itself, so the listener and the click handlers index the same
        // rows it shows.
        drcAdapter = new DrcAdapter(loadDrcList());
        drcAdapter.setListener(drcListener);
        drcAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                if (id == R.id.sb_seekbar){
                    LogUtil.d("CustomChangingActivity","-------- sb_seebar short");
                } else if (id == R.id.iv_add || id == R.id.iv_sub) {
                    DrcBeans item = drcList.get(position);
                    drcListener.onValueChange(rowStep(item.getValue(), item.getMin(), item.getMax(),
                            item.getInterval(), id == R.id.iv_add), item.getName());
                    adapter.notifyItemChanged(position);
                } else if (id == R.id.tv_name) {
                    LogUtil.d("CustomChangingActivity","yq :" + position);
                    TextView mDrcName = (TextView) view.findViewById(R.id.tv_name);
                    // Positions outside 0 to 12 have no case and change nothing.
                    switch (position) {
                        case 0:
                            if (!micDrcOn) {
                                micDrcOn = true;
                                mDrcName.setBackground(getDrawable(R.drawable.shape_drc));
                            } else {
                                micDrcOn = false;
                                mDrcName.setBackgroundResource(0);
                            }
                            break;
                        case 1:
                            if (!speakDrcOn){
                                speakDrcOn = true;
                                mDrcName.setBackground(getDrawable(R.drawable.shape_drc));
                            } else {
                                speakDrcOn = false;
                                mDrcName.setBackgroundResource(0);
                            }
                            break;
                        case 2:
                            if (!sidetoneDrcOn){
                                sidetoneDrcOn = true;
                                mDrcName.setBackground(getDrawable(R.drawable.shape_drc));
                            } else {
                                sidetoneDrcOn = false;
                                mDrcName.setBackgroundResource(0);
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (!dacDrcOn) {
                                dacDrcOn = true;
                                mDrcName.setBackground(getDrawable(R.drawable.shape_drc));
                            } else {
                                dacDrcOn = false;
                                mDrcName.setBackgroundResource(0);
                            }
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if (!adcDrcOn){
                                adcDrcOn = true;
                                mDrcName.setBackground(getDrawable(R.drawable.shape_drc));
                            } else {
                                adcDrcOn = false;
                                mDrcName.setBackgroundResource(0);
                            }
                            break;
                    }

                }
            }
        });

        drcAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                if (id == R.id.sb_seekbar){
                    LogUtil.d("CustomChangingActivity","-------- sb_seebar long");
                }
                return true;
            }
        });
        drcRecycler.setAdapter(drcAdapter);
        // As in the autotune list, each row gets an empty click listener.
        drcRecycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });
    }

    public final void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        waveSurfaceView = (WaveSurfaceView) findViewById(R.id.wavesfv);
        // Only the surface view is null-checked. It is drawn above the window with a transparent
        // pixel format, so the window behind shows through around the wave.
        if (waveSurfaceView != null) {
            waveSurfaceView.setLine_off(42);
            waveSurfaceView.setZOrderOnTop(true);
            waveSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        waveformView = (WaveformView) findViewById(R.id.waveview);
        // Both wave views get the same offset of 42.
        waveformView.setLine_offset(42);

        earDisableIcon = (ImageView) findViewById(R.id.iv_ear_disable);

        recordIcon = (ImageView) findViewById(R.id.iv_record_start);
        recordIcon.setOnClickListener(this);

        recordStopIcon = (ImageView) findViewById(R.id.iv_record_stop);
        recordStopIcon.setOnClickListener(this);

        playIcon = (ImageView) findViewById(R.id.iv_play);
        playIcon.setOnClickListener(this);

        fullRecordLayout = (FrameLayout) findViewById(R.id.fl_changing_full);
        fullRecordLayout.setOnClickListener(this);
        fullRecordLayout.setVisibility(View.GONE);

        recordProgressLayout = (FrameLayout) findViewById(R.id.fl_changing_record);
        recordProgressLayout.setVisibility(View.GONE);
        recordingLayout = (LinearLayout) findViewById(R.id.ll_recording);
        recordingLayout.setOnClickListener(this);

        customEffectLayout = (LinearLayout) findViewById(R.id.ll_custom_effect);

        earbackText = (TextView) findViewById(R.id.tv_earback);
        earbackIcon = (ImageView) findViewById(R.id.iv_earback);
        earbackLayout = (LinearLayout) findViewById(R.id.ll_earback);
        earbackLayout.setOnClickListener(this);

        recordingTimeText = (TextView) findViewById(R.id.tv_recording_time);

        voiceChangeLayout = (LinearLayout) findViewById(R.id.ll_voicechange);
        voiceChangeIcon = (ImageView) findViewById(R.id.iv_voicechange);
        voiceChangeText = (TextView) findViewById(R.id.tv_voicechange);
        voiceChangeLayout.setOnClickListener(this);

        mixLayout = (LinearLayout) findViewById(R.id.ll_mix);
        mixIcon = (ImageView) findViewById(R.id.iv_mix);
        mixText = (TextView) findViewById(R.id.tv_mix);
        mixLayout.setOnClickListener(this);

        voiceChangeContentLayout = (LinearLayout) findViewById(R.id.ll_voicechange_content);
        mixContentLayout = (LinearLayout) findViewById(R.id.ll_mix_content);

        drcLayout = (LinearLayout) findViewById(R.id.ll_drc);
        drcLayout.setOnClickListener(this);
        drcContentLayout = (LinearLayout) findViewById(R.id.ll_drc_content);
        drcIcon = (ImageView) findViewById(R.id.iv_drc);
        drcText = (TextView) findViewById(R.id.tv_drc);

        roomSizeSeekBar = (RangeSeekBar) findViewById(R.id.sb_roomsize);
        drySeekBar = (RangeSeekBar) findViewById(R.id.sb_dry);
        wetSeekBar = (RangeSeekBar) findViewById(R.id.sb_wet);
        dampSeekBar = (RangeSeekBar) findViewById(R.id.sb_damp);
        widthSeekBar = (RangeSeekBar) findViewById(R.id.sb_width);

        roomSizeText = (TextView) findViewById(R.id.tv_roomsize);
        dryText = (TextView) findViewById(R.id.tv_dry);
        wetText = (TextView) findViewById(R.id.tv_wet);
        dampText = (TextView) findViewById(R.id.tv_damp);
        widthText = (TextView) findViewById(R.id.tv_width);

        roomSizeAddLayout = (LinearLayout) findViewById(R.id.iv_roomsize_add);
        roomSizeAddLayout.setOnClickListener(this);
        roomSizeSubLayout = (LinearLayout) findViewById(R.id.iv_roomsize_sub);
        roomSizeSubLayout.setOnClickListener(this);

        dampAddLayout = (LinearLayout) findViewById(R.id.iv_damp_add);
        dampAddLayout.setOnClickListener(this);
        dampSubLayout = (LinearLayout) findViewById(R.id.iv_damp_sub);
        dampSubLayout.setOnClickListener(this);

        dryAddLayout = (LinearLayout) findViewById(R.id.iv_dry_add);
        dryAddLayout.setOnClickListener(this);
        drySubLayout = (LinearLayout) findViewById(R.id.iv_dry_sub);
        drySubLayout.setOnClickListener(this);

        wetAddLayout = (LinearLayout) findViewById(R.id.iv_wet_add);
        wetAddLayout.setOnClickListener(this);
        wetSubLayout = (LinearLayout) findViewById(R.id.iv_wet_sub);
        wetSubLayout.setOnClickListener(this);

        widthAddLayout = (LinearLayout) findViewById(R.id.iv_width_add);
        widthAddLayout.setOnClickListener(this);
        widthSubLayout = (LinearLayout) findViewById(R.id.iv_width_sub);
        widthSubLayout.setOnClickListener(this);


        pitchText = (TextView) findViewById(R.id.tv_pitch);
        rateText = (TextView) findViewById(R.id.tv_rate);

        pitchAddLayout = (LinearLayout) findViewById(R.id.iv_pitch_add);
        pitchAddLayout.setOnClickListener(this);
        pitchSubLayout = (LinearLayout) findViewById(R.id.iv_pitch_sub);
        pitchSubLayout.setOnClickListener(this);

        rateAddLayout = (LinearLayout) findViewById(R.id.iv_rate_add);
        rateAddLayout.setOnClickListener(this);
        rateSubLayout = (LinearLayout) findViewById(R.id.iv_rate_sub);
        rateSubLayout.setOnClickListener(this);

        pitchSeekBar = (RangeSeekBar) findViewById(R.id.sb_pitch);
        rateSeekBar = (RangeSeekBar) findViewById(R.id.sb_rate);

        sb60Hz = (VerticalRangeSeekBar) findViewById(R.id.sb_60Hz);
        sb230Hz = (VerticalRangeSeekBar) findViewById(R.id.sb_230Hz);
        sb910Hz = (VerticalRangeSeekBar) findViewById(R.id.sb_910Hz);
        sb3600Hz = (VerticalRangeSeekBar) findViewById(R.id.sb_3600Hz);
        sb14000Hz = (VerticalRangeSeekBar) findViewById(R.id.sb_14000Hz);

        text60Hz = (TextView) findViewById(R.id.tv_60Hz);
        text230Hz = (TextView) findViewById(R.id.tv_230Hz);
        text910Hz = (TextView) findViewById(R.id.tv_910Hz);
        text3600Hz = (TextView) findViewById(R.id.tv_3600Hz);
        text14000Hz = (TextView) findViewById(R.id.tv_14000Hz);

        autotuneLayout = (LinearLayout) findViewById(R.id.ll_autotune);
        autotuneLayout.setOnClickListener(this);
        autotuneModeLayout = (LinearLayout) findViewById(R.id.ll_autotune_mode);
        autotuneIcon = (ImageView) findViewById(R.id.iv_autotune);
        autotuneText = (TextView) findViewById(R.id.tv_autotune);

        autotuneRadioGroup = (RadioGroup) findViewById(R.id.rg_autotune);
        RadioButton rb_a = (RadioButton) findViewById(R.id.rb_autotune_a);
        RadioButton rb_A = (RadioButton) findViewById(R.id.rb_autotune_A);
        RadioButton rb_b = (RadioButton) findViewById(R.id.rb_autotune_b);
        RadioButton rb_B = (RadioButton) findViewById(R.id.rb_autotune_B);
        RadioButton rb_C = (RadioButton) findViewById(R.id.rb_autotune_C);
        RadioButton rb_d = (RadioButton) findViewById(R.id.rb_autotune_d);
        RadioButton rb_D = (RadioButton) findViewById(R.id.rb_autotune_D);
        RadioButton rb_e = (RadioButton) findViewById(R.id.rb_autotune_e);
        RadioButton rb_E = (RadioButton) findViewById(R.id.rb_autotune_E);
        RadioButton rb_F = (RadioButton) findViewById(R.id.rb_autotune_F);
        RadioButton rb_g = (RadioButton) findViewById(R.id.rb_autotune_g);
        RadioButton rb_G = (RadioButton) findViewById(R.id.rb_autotune_G);
        RadioButton rb_X = (RadioButton) findViewById(R.id.rb_autotune_X);
        RadioButton rb_0 = (RadioButton) findViewById(R.id.rb_autotune_0);
        RadioButton rb_F1 = (RadioButton) findViewById(R.id.rb_autotune_F1);

        autotuneRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Any selection first turns autotalent on for the live path. It then sends that
                // key both live and to the no-device path with an empty value.
                AudioEngine.getInstance().control(1, "autotalent_on", "");
                switch (checkedId){
                    case R.id.rb_autotune_a:
                        ToastUtil.show("选择 a");
                        AudioEngine.getInstance().control(1, "autotalent_a", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_a", "");
                        break;
                    case R.id.rb_autotune_A:
                        ToastUtil.show("选择 A");
                        AudioEngine.getInstance().control(1, "autotalent_A", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_A", "");
                        break;
                    case R.id.rb_autotune_b:
                        ToastUtil.show("选择 b");
                        AudioEngine.getInstance().control(1, "autotalent_b", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_b", "");
                        break;
                    case R.id.rb_autotune_B:
                        ToastUtil.show("选择 B");
                        AudioEngine.getInstance().control(1, "autotalent_B", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_B", "");
                        break;
                    case R.id.rb_autotune_C:
                        ToastUtil.show("选择 C");
                        AudioEngine.getInstance().control(1, "autotalent_C", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_C", "");
                        break;
                    case R.id.rb_autotune_d:
                        ToastUtil.show("选择 d");
                        AudioEngine.getInstance().control(1, "autotalent_d", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_d", "");
                        break;
                    case R.id.rb_autotune_D:
                        ToastUtil.show("选择 D");
                        AudioEngine.getInstance().control(1, "autotalent_D", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_D", "");
                        break;
                    case R.id.rb_autotune_e:
                        ToastUtil.show("选择 e");
                        AudioEngine.getInstance().control(1, "autotalent_e", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_e", "");
                        break;
                    case R.id.rb_autotune_E:
                        ToastUtil.show("选择 E");
                        AudioEngine.getInstance().control(1, "autotalent_E", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_E", "");
                        break;
                    case R.id.rb_autotune_F:
                        ToastUtil.show("选择 F");
                        AudioEngine.getInstance().control(1, "autotalent_F", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_F", "");
                        break;
                    case R.id.rb_autotune_g:
                        ToastUtil.show("选择 g");
                        AudioEngine.getInstance().control(1, "autotalent_g", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_g", "");
                        break;
                    case R.id.rb_autotune_G:
                        ToastUtil.show("选择 G");
                        AudioEngine.getInstance().control(1, "autotalent_G", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_G", "");
                        break;
                    case R.id.rb_autotune_X:
                        ToastUtil.show("1");
                        AudioEngine.getInstance().control(1, "autotalent_X", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_X", "");
                        break;
                    case R.id.rb_autotune_0:
                        ToastUtil.show("0");
                        AudioEngine.getInstance().control(1, "autotalent_0", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_0", "");
                        break;
                    case R.id.rb_autotune_F1:
                        ToastUtil.show("Off");
                        AudioEngine.getInstance().control(1, "autotalent_F1", "");
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_F1", "");
                        break;
                }

                // The button's own text becomes the key saved with a preset, so a button labelled
                // "C" stores "C". The Off button stores "~".
                RadioButton checkedRadioBtn = (RadioButton)findViewById(checkedId);
                if (checkedRadioBtn.getText().toString().equals("Off")){
                    key = "~";
                } else {
                    key = checkedRadioBtn.getText().toString();
                }
            }
        });

        roomSizeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                // The label shows the value times 100, truncated, so 0.374 shows 37. The raw value
                // goes to the field, to reverbValues and to the live engine.
                roomSizeText.setText((int) (leftValue * 100) + "");
                roomSize = leftValue;
                reverbValues[0] = leftValue;
                AudioEngine.getInstance().control(1, "504", leftValue+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        dampSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                dampText.setText((int) (leftValue * 100) + "");
                damp = leftValue;
                reverbValues[1] = leftValue;
                AudioEngine.getInstance().control(1, "505", leftValue+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        drySeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                dryText.setText((int) (leftValue * 100) + "");
                dry = leftValue;
                reverbValues[2] = leftValue;
                AudioEngine.getInstance().control(1, "506", leftValue+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        wetSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                // Exactly 0 and 1 are nudged to 0.01 and 0.99 before being stored and sent, so the
                // label reads 1 or 99 while the thumb sits at the end. Values such as 0.005 pass
                // unchanged.
                if (leftValue == 0.00f) {
                    leftValue = 0.01f;
                } else if (leftValue == 1.00f) {
                    leftValue = 0.99f;
                }
                wetText.setText((int) (leftValue * 100) + "");
                wet = leftValue;
                reverbValues[3] = leftValue;
                AudioEngine.getInstance().control(1, "508", leftValue+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        widthSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                // Same 0.01/0.99 nudge as the wet slider.
                if (leftValue == 0.00f) {
                    leftValue = 0.01f;
                } else if (leftValue == 1.00f) {
                    leftValue = 0.99f;
                }
                widthText.setText((int) (leftValue * 100) + "");
                width = leftValue;
                reverbValues[4] = leftValue;
                AudioEngine.getInstance().control(1, "507", leftValue+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        pitchSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                // The label is a percentage of the bar's maximum. The raw value goes to eqPitch,
                // soundTouchValues[1] and the live pitch command.
                pitchText.setText(toPercent(view, leftValue) + "");
                eqPitch = leftValue;
                soundTouchValues[1] = leftValue;
                AudioEngine.getInstance().control(1, "pitch", leftValue+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        rateSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                rateText.setText(toPercent(view, leftValue) + "");
                // The delta becomes a rate/tempo pair, so 0.25 gives rate 1.25 and tempo 0.8. Both
                // are sent live and stored in soundTouchValues slots 2 and 0.
                float[] factors = computeRateFactors(leftValue);
                eqRate = factors[0];
                eqTempo = factors[1];
                soundTouchValues[2] = eqRate;
                soundTouchValues[0] = eqTempo;
                AudioEngine.getInstance().control(1, "rate", eqRate+"");
                AudioEngine.getInstance().control(1, "tempo", eqTempo+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        sb60Hz.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                // The band field stores value times 100 and the engine gets its int part, while
                // the label shows whole dB. 3.5 sends 350 and shows "3dB"; -2.5 sends -250 and
                // shows "-2dB".
                eq60Hz = leftValue * 100;
                text60Hz.setText(((int) leftValue) + "dB");
                eqBandValues[0] = (int)eq60Hz;
                AudioEngine.getInstance().control(1, "band-60", (int)eq60Hz+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        sb230Hz.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                // Same scaling as the 60 Hz band.
                eq230Hz = leftValue * 100;
                text230Hz.setText(((int) leftValue) + "dB");
                eqBandValues[1] = (int)eq230Hz;
                AudioEngine.getInstance().control(1, "band-230", (int)eq230Hz+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        sb910Hz.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                eq910Hz = leftValue * 100;
                text910Hz.setText(((int) leftValue) + "dB");
                eqBandValues[2] = (int)eq910Hz;
                AudioEngine.getInstance().control(1, "band-910", (int)eq910Hz+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        sb3600Hz.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                eq3600Hz = leftValue * 100;
                text3600Hz.setText(((int) leftValue) + "dB");
                eqBandValues[3] = (int)eq3600Hz;
                AudioEngine.getInstance().control(1, "band-3600", (int)eq3600Hz+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        sb14000Hz.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                LogUtil.i("CustomChangingActivity", "leftValue=" + leftValue);
                eq14000Hz = leftValue * 100;
                text14000Hz.setText(((int) leftValue) + "dB");
                eqBandValues[4] = (int)eq14000Hz;
                AudioEngine.getInstance().control(1, "band-14000", (int)eq14000Hz+"");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        saveLayout = (LinearLayout) findViewById(R.id.ll_save);
        saveLayout.setOnClickListener(this);
    }

    public final int toPercent(RangeSeekBar view, float progress) {
        // Truncates toward zero: 0.5 on a bar with maximum 1 gives 50, and -0.25 gives -25.
        float percent = (progress * 100) / view.getMaxProgress();
        return (int) percent;
    }

    public final float stepSize(RangeSeekBar view, int seekBarScaleCount) {
        // Range divided by the count, so -1..1 over 20 gives 0.1. This is float division, so a
        // count of 0 yields infinity instead of throwing.
        return (view.getMaxProgress() - view.getMinProgress()) / seekBarScaleCount;
    }

    public final float clampProgress(RangeSeekBar view, float value) {
        // NaN fails both comparisons and comes back unchanged.
        if (value < view.getMinProgress()) {
            value = view.getMinProgress();
        } else if (value > view.getMaxProgress()) {
            value = view.getMaxProgress();
        }

        return value;
    }

    public final float increasedProgress(RangeSeekBar view) {
        // Reads the first (left) thumb's current value from the bar's state.
        float newValue = view.getRangeSeekBarState()[0].value + this.stepSize(view,
                this.getResources().getInteger(R.integer.default_seekbar_scale_level));
        newValue = this.clampProgress(view, newValue);
        return newValue;
    }

    public final float decreasedProgress(RangeSeekBar view) {
        float newValue = view.getRangeSeekBarState()[0].value - this.stepSize(view,
                this.getResources().getInteger(R.integer.default_seekbar_scale_level));
        newValue = this.clampProgress(view, newValue);
        return newValue;
    }

    /**
     * One +/- step on an autotune or DRC row: the sliders' step count, at least the row's
     * interval, kept within the row's min..max.
     */
    public final float rowStep(float value, float min, float max, float interval, boolean up) {
        // For scwarp at 5 in 0..10 with a level of 20, the step is max(0.01, 0.5) = 0.5, so up
        // gives 5.5. At 9.8, up is clamped to 10.
        float step = Math.max(interval, (max - min) / getResources().getInteger(R.integer.default_seekbar_scale_level));
        return Math.min(max, Math.max(min, up ? value + step : value - step));
    }

    //将速率系数换算回滑块位置
    public final float rateToSliderDelta(float rate) {
        float value = 0.0f;
        // Inverse of computeRateFactors. A rate below 1 came from a negative delta, so the delta
        // is 1/rate - 1, negated: 0.5 gives -1. Above 1 the delta is rate - 1, so 1.5 gives 0.5.
        // Exactly 1, and anything at or below 0, give 0.
        if (rate < 1.0f && rate > 0.0f) {
            value = 1.0f / rate;
            value = -(value - 1.0f);
        } else if (rate > 1.0f) {
            value = rate - 1.0f;
        }

        return value;
    }

    public final synchronized void startPlayback(int startPixel) {
        // Without a loaded player there is nothing to start.
        if (player == null) {
            return;
        }
        // Stops any current playback and its loop before restarting, so a running loop is not
        // doubled.
        if (player != null && player.isPlaying()) {
            player.pause();
            playbackHandler.removeMessages(100);
        }

        // Both times come from the waveform's pixel mapping. loadSoundFile passes pixel 0, so
        // playback starts at the beginning.
        startPosition = waveformView.pixelsToMillisecs(startPixel);
        totalLength = waveformView.pixelsToMillisecsTotal();
        // On completion the playhead is reset, the UI is redrawn once and the loop is cancelled,
        // and then a toast is shown.
        player.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                waveformView.setPlayback(-1);
                updatePlaybackUi();
                playbackHandler.removeMessages(100);
                Toast.makeText(getApplicationContext(), "播放完成", Toast.LENGTH_LONG).show();
            }
        });

        player.seekTo(startPosition);
        player.start();

        // The first message starts playbackHandler's loop, which reposts itself while the player
        // plays.
        Message message = new Message();
        message.what = 100;
        playbackHandler.sendMessage(message);
    }

    public final void saveChangingBeans(ChangingBeans changingBeans) {
        List<ChangingBeans> list = loadChangingList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.equals(changingBeans.getName())) {
                list.remove(i);
            }
        }

        // The whole preset goes into content as Gson JSON, the form loadChangingList parses back.
        Gson gson = new Gson();
        String json = gson.toJson(changingBeans);

        VoiceChangeData changeData = new VoiceChangeData();
        changeData.name = changingBeans.getName();
        changeData.content = json;
        // A row with the same name keeps its id; a new name gets one above the highest id, so the
        // insert never replaces another preset (id 0 is the built-in "原音").
        for (VoiceChangeData row : MyApp.getDatabase().getVoiceChangeDao().getAll()) {
            if (changeData.name.equals(row.name)) {
                changeData.id = row.id;
                break;
            }
            // With rows 0, 1 and 4, a new name and a starting id of 0, the id goes 1, 2, 5.
            changeData.id = Math.max(changeData.id, row.id + 1);
        }
        MyApp.getDatabase().getVoiceChangeDao().insert(new VoiceChangeData[]{changeData});
    }

    public final void bindLocalService() {
        // BIND_AUTO_CREATE starts LocalService if needed. localService is set only later, in
        // onServiceConnected.
        Intent intent = new Intent(this, LocalService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public final void loadSoundFile(boolean start) {
        // Hands the loaded soundFile to the waveform and recomputes its heights from screen
        // density. With start true, playback begins at pixel 0.
        waveformView.setSoundFile(soundFile);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        waveformView.recomputeHeights(density);
        if (start) {
            startPlayback(0);
        }
    }

    public final void prepareAudioFiles(boolean start) {
        // The effect pair always uses these same names, so each play run overwrites the previous
        // output.
        effectRawFile = new File(FileUtil.getRecordChangingRawDir(context) + File.separator + fileBaseName + "_effect" + ".raw");
        effectWavFile = new File(FileUtil.getRecordChangingWaveDir(context) + File.separator + fileBaseName + "_effect" + ".wav");
        pcmFile = new File(FileUtil.getRecordChangingRawDir(context) + File.separator + fileBaseName + ".raw");
        // Before any recording exists, the default sample is used instead, both as the raw input
        // to processRawFile and as the WAV shown.
        if (!pcmFile.exists()) {
            pcmFile = new File(FileUtil.getRecordChangingRawDir(context) + File.separator + "changing_default_48k" + ".raw");
        }

        mFile = new File(FileUtil.getRecordChangingWaveDir(context) + File.separator + fileBaseName + ".wav");
        if (!mFile.exists()) {
            mFile = new File(FileUtil.getRecordChangingWaveDir(context) + File.separator + "changing_default_48k" + ".wav");
        }
        LogUtil.i("CustomChangingActivity", "mFile.getAbsolutePath()=" + mFile.getAbsolutePath());
        // Each call starts a new LoadSoundThread with this activity and the start flag. It is
        // called from the UI thread and, after play processing, from the disk executor.
        loadThread = new LoadSoundThread(this, start);
        loadThread.start();
    }

}
