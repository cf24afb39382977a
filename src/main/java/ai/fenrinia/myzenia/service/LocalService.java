/*
 * Runs a foreground Android service that turns a USB audio device's events into local broadcasts
 * and carries out broadcast commands on the device's audio processing. onCreate registers the
 * receivers, posts the foreground notification and installs deviceCallback and playbackCallback on
 * the base service, while each onStartCommand rescans USB devices. Device callbacks apply stored
 * settings when the device becomes ready and decode button press and release codes into per-key
 * timers and main-thread handlers that broadcast key actions. Incoming actions go through
 * handleAction, which reads ConfigStore and calls the base service or AudioEngine to change noise
 * suppression, music, effects, voice presets, volumes and raw recording.
 */
package ai.fenrinia.myzenia.service;

import app.file.FileUtil;
import app.file.LogUtil;
import app.file.ConfigStore;
import app.sdk.common.util.Recorder;

import sdk.audio.usb.source.AudioSource;
import sdk.audio.usb.util.AudioEngine;
import sdk.audio.usb.util.DeviceState;
import sdk.audio.usb.util.DeviceInfoUtil;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.beans.EffectBeans;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import ai.fenrinia.usb.service.BaseLocalService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service is both the receiver of device events, through deviceCallback, and the executor of
 * UI commands, through ActionReceiver and handleAction. Most fields are public and mutable, and
 * the key counters are static, so their values are shared by every instance of the class.
 */
public class LocalService extends BaseLocalService {
    private static final String TAG = "LocalService";
    /**
     * Holds tempo, pitch and rate in that order. handleAction overwrites all three for each voice
     * preset and derives the tempo from the rate before they are sent on.
     */
    public float[] soundTouchValues = new float[] {0.0f,-0.318f,0.00f};
    /**
     * Holds five equaliser gains in the order 60, 230, 910, 3600 and 14000 Hz, matching the
     * band-60 to band-14000 controls sent in handleAction.
     */
    public int[] eqBandValues = new int[] {0,0,0,0,0};
    /**
     * Holds the reverb room size, damp, dry, wet and width, in that order, as filled by the
     * voice-preset branch of handleAction.
     */
    public float[] reverbValues = new float[] {0.0f,0.5f,0.5f,0.5f,0.5f};
    public NotificationManager notificationManager;
    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;
    private static final String notificationShowName = "myzenia";
    /**
     * The same id is passed to notify and to startForeground, so the foreground notification
     * replaces the posted one rather than adding a second.
     */
    public int notificationId=4097;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the service, the
     * main thread, so earBackTask runs there.
     */
    public Handler earBackHandler=new Handler();
    /**
     * Posted by initDeviceConfig when ear-back is enabled in ConfigStore, and removed by
     * onComboStopped except on the one model string spared in its isXiaomi branch.
     */
    public Runnable earBackTask = new Runnable() {
        @Override
        public void run() {
            // The request flag is set before startSelfEarback is called, so the request is already
            // recorded in DeviceState when the base service starts ear-back.
            DeviceState.earBackRequested = true;
            startSelfEarback();
        }
    };
    /**
     * Used only for postStartTask, so removing its callbacks in onComboStopped cancels that one
     * delayed start and nothing else.
     */
    public Handler postStartHandler=new Handler();
    /**
     * Scheduled 1000 ms after onSpeakerVolumeReady and cancelled if the device stops before it
     * runs.
     */
    public Runnable postStartTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.debug(TAG,"xyz_post_start------------->");
            // MyApp.enabled is set before goRequestCtrl(true), so anything that reads the flag
            // during that call already sees it as true.
            MyApp.enabled=true;
            goRequestCtrl(true);
        }
    };
    //广播
    public LocalBroadcastManager broadcastManager;
    public IntentFilter receiverFilter;
    public ActionReceiver actionReceiver;
    public HeadsetPlugInReceiver headsetReceiver;
    /**
     * Each callback sends a local broadcast through broadcastManager, so registerReceivers must
     * have run before the base service can deliver any of them; onCreate orders it that way.
     */
    public BaseLocalService.UsbAudioListener deviceCallback=new BaseLocalService.UsbAudioListener() {
        @Override
        public void onError2(int errNo) {
            // Uses the same action as onDeviceDetached, so listeners cannot tell the two apart
            // from the broadcast alone.
            Intent intent = new Intent("com.notification.myzenia.action_device_disconn");
            broadcastManager.sendBroadcast(intent);
            // Only this error path stops FloatService; onDeviceDetached sends the same broadcast
            // and leaves the floating service running.
            stopService(new Intent(appContext, FloatService.class));
        }
        @Override
        public void onDeviceError(int errNo) {
            // Device errors report the device as closed, while onIdle below reports it as open
            // again, so listeners track the state from these two actions.
            Intent intent = new Intent("com.notification.myzenia.action_device_close");
            broadcastManager.sendBroadcast(intent);
        }
        @Override
        public void onIdle() {
            Intent intent = new Intent("com.notification.myzenia.action_device_open");
            broadcastManager.sendBroadcast(intent);
        }
        // FloatService is started first, then the device config is applied. postStartTask runs
        // 1000 ms later, and onComboStopped removes it if the device stops within that second.
        @Override
        public void onSpeakerVolumeReady() {
            startService(new Intent(appContext, FloatService.class));
            requestKey();
            initDeviceConfig();
            postStartHandler.postDelayed(postStartTask,1000);
        }
        @Override
        public void onEarBackStarted() {
            // Start and stop send one and the same action, so a receiver has to read the current
            // ear-back state itself rather than infer it from the broadcast.
            Intent intent = new Intent("ai.fenrinia.myzenia.action_ear_back");
            broadcastManager.sendBroadcast(intent);
        }
        @Override
        public void onEarBackStopped() {
            Intent intent = new Intent("ai.fenrinia.myzenia.action_ear_back");
            broadcastManager.sendBroadcast(intent);
        }
        @Override
        public void onDeviceDetached() {
            Intent intent = new Intent("com.notification.myzenia.action_device_disconn");
            broadcastManager.sendBroadcast(intent);
        }
        @Override
        public void onComboStopped() {
            // Every branch stops the device's background music. Only the V1962A model also stops
            // the local AudioTrack, because only that model starts one in handleAction.
            if(DeviceInfoUtil.isVivo()){
                if("V1962A".equals(DeviceInfoUtil.getModel())){
                    LogUtil.debug(TAG,"vivo s6");
                    stopBackgroundMusic();
                    stopBackGroundPlay();
                }else{
                    stopBackgroundMusic();
                }
            }else{
                stopBackgroundMusic();
            }
            // Cancels the pending postStartTask, so a device that stops within a second of
            // becoming ready never has its control requested.
            postStartHandler.removeCallbacks(postStartTask);
            // The pending ear-back start is cancelled in every case except the one model string
            // excluded inside the isXiaomi branch, where the posted task is left to run.
            if(DeviceInfoUtil.isXiaomi()){
                if(!"RedmiK30i5G".equals(DeviceInfoUtil.getModel())){
                    earBackHandler.removeCallbacks(earBackTask);
                }
            }else{
                earBackHandler.removeCallbacks(earBackTask);
            }
        }
        @Override
        public void onAudioFrame(byte[] data) {
            // Each frame is appended under the RAW_ prefix with the TEST name, and nothing is
            // counted or limited here.
            FileUtil.saveRawAudio(appContext,data,"RAW_","TEST");
        }
        @Override
        public void onAudioFrameSized(byte[] data, int total) {
            LogUtil.debug(TAG,"->recordFakeMicDownlink"+data.length+":"+total);
            FileUtil.saveFakeMicOutput(appContext,data,"",recordFileName);
            // writtenBytes counts across calls until it reaches the total given by the caller.
            // With 960-byte frames and a total of 4800, the fifth frame brings it to 4800, the
            // counter resets to 0 and the next file write starts a fresh count.
            writtenBytes+=data.length;
            if(writtenBytes>=total){
                writtenBytes=0;
                LogUtil.debug(TAG,"文件写入完成--------------");
            }
        }
        @Override
        public void onAudioFrameIn(byte[] data) {

        }
        @Override
        public void onAudioFrameOut(byte[] data) {
        }
        @Override
        public void onStatusChanged(int keycode) {
            // Press codes 1 to 7 only arm a flag and stamp the press time. All work happens on the
            // release code 0, which judges the hold length and dispatches to the key that was
            // pressed last.
            LogUtil.debug(TAG,"--onButtonKeycode(int keycode)--"+keycode);
            // 0 表示按键抬起，1~7 为各按键按下
            if (keycode==0){
                // The hold length is release minus press, so 1200 ms counts as long and 300 ms as
                // short.
                releaseTime=System.currentTimeMillis();
                if(releaseTime-currentPressTime>=1000){
                    longPressed=true;
                }else{
                    longPressed=false;
                }
                // Only one flag can be true, because each press clears the others, so at most one
                // branch of this chain runs per release. A release with no flag set does nothing
                // but the reset below.
                if(upKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"upPressed-------------------long");
                    }else{
                        // A short press raises the count, and only the first one schedules a task.
                        // For example, press code 2 at 0 ms and release at 300 ms: upCount goes
                        // from 0 to 1, UpTask is scheduled, it finds 1, and upHandler broadcasts
                        // the round-up action.
                        upCount++;
                        if(upCount==1){
                            UpTask task = new UpTask();
                            // With a delay of 0 the task runs as soon as upTimer's thread picks it
                            // up, so only releases that arrive before then raise the count past 1.
                            // The task then sets the count back to 0.
                            upTimer.schedule(task, 0);
                        }
                    }
                }else if(downKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"downPressed-------------------long");
                    }else{
                        downCount++;
                        if(downCount==1){
                            DownTask task = new DownTask();
                            downTimer.schedule(task, 0);
                        }
                    }
                }else if(confirmKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"confirmPressed-------------------long");
                    }else{
                        confirmCount++;
                        if(confirmCount==1){
                            ConfirmTask task = new ConfirmTask();
                            confirmTimer.schedule(task, 0);
                        }
                    }
                }else if(bgmKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"bgmPressed-------------------long");
                    }else{
                        bgmCount++;
                        if(bgmCount==1){
                            BgmTask task = new BgmTask();
                            bgmTimer.schedule(task, 0);
                        }
                    }
                }else if(changingKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"changingPressed-------------------long");
                    }else{
                        changingCount++;
                        if(changingCount==1){
                            ChangingTask task = new ChangingTask();
                            changingTimer.schedule(task, 0);
                        }
                    }
                }else if(volumeKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"volumePressed-------------------long");
                    }else{
                        volumeCount++;
                        if(volumeCount==1){
                            VolumeTask task = new VolumeTask();
                            volumeTimer.schedule(task, 0);
                        }
                    }
                }else if(mixKeyPressed){
                    if(longPressed){
                        LogUtil.debug(TAG,"mixPressed-------------------long");
                    }else{
                        mixCount++;
                        if(mixCount==1){
                            MixTask task = new MixTask();
                            mixTimer.schedule(task, 0);
                        }
                    }
                }
                // All flags and the long-press result are cleared after every release, so a second
                // release code without a new press falls through the chain and changes nothing.
                upKeyPressed=false;
                downKeyPressed=false;
                confirmKeyPressed=false;
                bgmKeyPressed=false;
                changingKeyPressed=false;
                volumeKeyPressed=false;
                mixKeyPressed=false;
                longPressed=false;
            }else if(2==keycode){
                // Code 2 arms the up key and restarts the hold timer. Pressing another key before
                // releasing replaces this flag, and only the last key pressed is judged on
                // release.
                upKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                downKeyPressed=false;
                confirmKeyPressed=false;
                bgmKeyPressed=false;
                changingKeyPressed=false;
                volumeKeyPressed=false;
                mixKeyPressed=false;
            }else if(1==keycode){
                // Code 1 arms the down key. Codes outside 0 to 7 match no branch and leave every
                // flag and the press time as they were.
                downKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                upKeyPressed=false;
                confirmKeyPressed=false;
                bgmKeyPressed=false;
                changingKeyPressed=false;
                volumeKeyPressed=false;
                mixKeyPressed=false;
            }else if(3==keycode){
                confirmKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                upKeyPressed=false;
                downKeyPressed=false;
                bgmKeyPressed=false;
                changingKeyPressed=false;
                volumeKeyPressed=false;
                mixKeyPressed=false;
            }else if(4==keycode){
                bgmKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                upKeyPressed=false;
                downKeyPressed=false;
                confirmKeyPressed=false;
                changingKeyPressed=false;
                volumeKeyPressed=false;
                mixKeyPressed=false;
            }else if(5==keycode){
                changingKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                upKeyPressed=false;
                downKeyPressed=false;
                confirmKeyPressed=false;
                bgmKeyPressed=false;
                volumeKeyPressed=false;
                mixKeyPressed=false;
            }else if(6==keycode){
                volumeKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                upKeyPressed=false;
                downKeyPressed=false;
                confirmKeyPressed=false;
                bgmKeyPressed=false;
                changingKeyPressed=false;
                mixKeyPressed=false;
            }else if(7==keycode){
                mixKeyPressed=true;
                currentPressTime=System.currentTimeMillis();
                upKeyPressed=false;
                downKeyPressed=false;
                confirmKeyPressed=false;
                bgmKeyPressed=false;
                changingKeyPressed=false;
                volumeKeyPressed=false;
            }
        }
    };

    /**
     * Marked volatile because the playback thread in startBackGroundPlay compares its own track
     * against this field on every pass, and stopBackGroundPlay clears it from another thread to
     * end that loop.
     */
    public volatile AudioTrack audioTrack;

    /**
     * Running total for onAudioFrameSized, reset to 0 once it reaches the total that callback is
     * given.
     */
    public int writtenBytes = 0;

    /**
     * Created only by the enableraw action, so it stays null until then and startRecord must not
     * be reached before it.
     */
    public Recorder recorder;
    public String recordFileName;
    /**
     * Set on each release to whether the key was held for 1000 ms or more, then cleared again at
     * the end of the same release.
     */
    public boolean longPressed=false;

    public boolean upKeyPressed=false;
    /**
     * Static, so the click count is shared by every instance of the class. It is raised by
     * onStatusChanged and read and reset by UpTask on upTimer's thread.
     */
    public static int upCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the round-up action; messages 2 and 3 are only
     * logged.
     */
    public Handler upHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"up-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_round_up");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"up-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"up-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Turns the click count into a message: 1 gives message 1, 2 gives message 2, and 3 or more
     * gives message 3, then the count is reset for the next click.
     */
    public class UpTask extends TimerTask {
        public void run() {

            try {

                if(upCount==1){
                    upHandler.sendEmptyMessage(1);
                }else if(upCount==2){
                    upHandler.sendEmptyMessage(2);
                }else if(upCount>=3){
                    upHandler.sendEmptyMessage(3);
                }
                upCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Each java.util.Timer owns one background thread, so the seven key timers keep seven threads
     * alive until onDestroy cancels them.
     */
    public Timer upTimer = new Timer();

    public boolean downKeyPressed=false;
    public static int downCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the round-down action; messages 2 and 3 are
     * only logged.
     */
    public Handler downHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"down-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_round_down");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"down-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"down-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Maps downCount to messages 1, 2 or 3 in the same way as UpTask, then resets the count to 0.
     */
    public class DownTask extends TimerTask {
        public void run() {

            try {

                if(downCount==1){
                    downHandler.sendEmptyMessage(1);
                }else if(downCount==2){
                    downHandler.sendEmptyMessage(2);
                }else if(downCount>=3){
                    downHandler.sendEmptyMessage(3);
                }
                downCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs DownTask on its own background thread, which lives until onDestroy cancels it.
     */
    public Timer downTimer = new Timer();

    public boolean confirmKeyPressed=false;
    public static int confirmCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the confirm action; messages 2 and 3 are only
     * logged.
     */
    public Handler confirmHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"confirm-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_round_confirm");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"confirm-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"confirm-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Maps confirmCount to messages 1, 2 or 3 in the same way as UpTask, then resets the count to
     * 0.
     */
    public class ConfirmTask extends TimerTask {
        public void run() {

            try {

                if(confirmCount==1){
                    confirmHandler.sendEmptyMessage(1);
                }else if(confirmCount==2){
                    confirmHandler.sendEmptyMessage(2);
                }else if(confirmCount>=3){
                    confirmHandler.sendEmptyMessage(3);
                }
                confirmCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public Timer confirmTimer = new Timer();

    public boolean bgmKeyPressed=false;
    public static int bgmCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the bgm key action; messages 2 and 3 are only
     * logged.
     */
    public Handler bgmHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"bgm-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_bgm");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"bgm-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"bgm-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Maps bgmCount to messages 1, 2 or 3 in the same way as UpTask, then resets the count to 0.
     */
    public class BgmTask extends TimerTask {
        public void run() {

            try {

                if(bgmCount==1){
                    bgmHandler.sendEmptyMessage(1);
                }else if(bgmCount==2){
                    bgmHandler.sendEmptyMessage(2);
                }else if(bgmCount>=3){
                    bgmHandler.sendEmptyMessage(3);
                }
                bgmCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public Timer bgmTimer = new Timer();

    public boolean changingKeyPressed=false;
    public static int changingCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the voice-changing key action; messages 2 and
     * 3 are only logged.
     */
    public Handler changingHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"changing-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_changing");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"changing-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"changing-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Maps changingCount to messages 1, 2 or 3 in the same way as UpTask, then resets the count to
     * 0.
     */
    public class ChangingTask extends TimerTask {
        public void run() {

            try {

                if(changingCount==1){
                    changingHandler.sendEmptyMessage(1);
                }else if(changingCount==2){
                    changingHandler.sendEmptyMessage(2);
                }else if(changingCount>=3){
                    changingHandler.sendEmptyMessage(3);
                }
                changingCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public Timer changingTimer = new Timer();

    public boolean volumeKeyPressed=false;
    public static int volumeCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the volume key action; messages 2 and 3 are
     * only logged.
     */
    public Handler volumeHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"volume-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_volume");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"volume-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"volume-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Maps volumeCount to messages 1, 2 or 3 in the same way as UpTask, then resets the count to
     * 0.
     */
    public class VolumeTask extends TimerTask {
        public void run() {

            try {

                if(volumeCount==1){
                    volumeHandler.sendEmptyMessage(1);
                }else if(volumeCount==2){
                    volumeHandler.sendEmptyMessage(2);
                }else if(volumeCount>=3){
                    volumeHandler.sendEmptyMessage(3);
                }
                volumeCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public Timer volumeTimer = new Timer();


    public boolean mixKeyPressed=false;
    public static int mixCount=0;
    /**
     * Runs on the main thread. Message 1 broadcasts the mix key action; messages 2 and 3 are only
     * logged.
     */
    public Handler mixHandler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtil.debug(TAG,"mix-------------------1");
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_key_mix");
                    broadcastManager.sendBroadcast(intent);
                } else if (msg.what == 2) {
                    LogUtil.debug(TAG,"mix-------------------2");
                } else if(msg.what==3){
                    LogUtil.debug(TAG,"mix-------------------3");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    /**
     * Maps mixCount to messages 1, 2 or 3 in the same way as UpTask, then resets the count to 0.
     */
    public class MixTask extends TimerTask {
        public void run() {

            try {

                if(mixCount==1){
                    mixHandler.sendEmptyMessage(1);
                }else if(mixCount==2){
                    mixHandler.sendEmptyMessage(2);
                }else if(mixCount>=3){
                    mixHandler.sendEmptyMessage(3);
                }
                mixCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public Timer mixTimer = new Timer();

    /**
     * The hold length is releaseTime minus currentPressTime, both wall-clock milliseconds taken in
     * onStatusChanged.
     */
    public long releaseTime;
    /**
     * Restamped by every press code, so a second press before the release restarts the hold
     * measurement from that second press.
     */
    public long currentPressTime;

    /**
     * 单曲播放（0）、单曲循环（1）、顺序循环（2）
     */
    public BaseLocalService.PlaybackCallback playbackCallback=new BaseLocalService.PlaybackCallback() {
        @Override
        public void onFinished() {
            // The play mode defaults to 2, list loop, when nothing is stored. A stored value other
            // than 0, 1 or 2 matches no branch and playback simply stops.
            int playmode=ConfigStore.getInt(appContext,"config_backgroundplaymode",2);
            LogUtil.debug(TAG,"playmode="+playmode);
            // Mode 0 starts nothing new and only asks the UI to hide the floating background-music
            // menu.
            if(playmode==0){
                LogUtil.debug(TAG,"ACTION_HIDE_FLOATING_BGM");
                //隐藏背景音浮窗
                Intent intent = new Intent("ai.fenrinia.myzenia.action_hide_floating_bgm");
                broadcastManager.sendBroadcast(intent);
            }else if(1==playmode){
                LogUtil.debug(TAG,"单曲loop");
                int playIndex=ConfigStore.getInt(appContext,"BGM_TYPE",0);
                // A stored index past the end of the list is reset to 0 and saved, so the same
                // track replays from a valid position. For example, index 5 with three tracks
                // becomes 0.
                if(playIndex>= MyApp.backgroundBeans.size()){
                    playIndex=0;
                    ConfigStore.putInt(appContext,"BGM_TYPE",playIndex);
                }
                BackGroundBeans backGroundBeans=MyApp.backgroundBeans.get(playIndex);
                LogUtil.debug(TAG,"backGroundBeans.filePath:"+backGroundBeans.filePath);
                setBackgroundMusic(backGroundBeans.filePath);
                Intent intent = new Intent("ai.fenrinia.myzenia.action_music_complete");
                intent.putExtra("filename",backGroundBeans.fileName);
                broadcastManager.sendBroadcast(intent);
            }else if(2==playmode){
                LogUtil.debug(TAG,"列表loop");
                int playIndex=ConfigStore.getInt(appContext,"BGM_TYPE",0);
                // The index is advanced and wrapped before it is saved. With three tracks and
                // index 2, it becomes 3, reaches the size and wraps to 0, so the list restarts
                // from the first track.
                ++playIndex;
                if(playIndex>= MyApp.backgroundBeans.size()){
                    playIndex=0;
                }
                // The new index is saved before playback starts, so the next completion continues
                // from this track.
                ConfigStore.putInt(appContext,"BGM_TYPE",playIndex);
                BackGroundBeans backGroundBeans=MyApp.backgroundBeans.get(playIndex);
                LogUtil.debug(TAG,"backGroundBeans.filePath:"+backGroundBeans.filePath);
                setBackgroundMusic(backGroundBeans.filePath);
                Intent intent = new Intent("ai.fenrinia.myzenia.action_music_complete");
                intent.putExtra("filename",backGroundBeans.fileName);
                broadcastManager.sendBroadcast(intent);
            }
        }
    };
    //录音计时
    public long elapsedSeconds = 0; // 录音已用时间
    /**
     * Counts the seconds of a raw recording by reposting message 1000 to itself every second. The
     * count starts with the enableraw action and stops with disableraw.
     */
    public Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                elapsedSeconds++; // 增加一秒
                // Minutes and seconds come from integer division and remainder. 75 seconds gives
                // 01:15, and 6000 seconds gives 100:00, since %02d sets a minimum width but no
                // maximum.
                String time = String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60); // 格式化时间

                LogUtil.debug(TAG,time);
                Intent intent = new Intent("com.notification.myzenia.rawtime");
                intent.putExtra("rawtime", time);
                broadcastManager.sendBroadcast(intent);

                // 再次延时，实现连续计时
                tickHandler.sendEmptyMessageDelayed(1000, 1000);
            }
        }
    };

    /**
     * Returns the channel id on every API level so the builder always gets one, but only creates
     * the channel on Android O and later, where channels exist. notificationManager must already
     * be set, which doNotification does before calling this.
     */
    public final String createNotificationChannel() {
        String notificationChannelId = "voicecharm";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel
                    (notificationChannelId, notificationShowName, importance);
            notificationChannel.setDescription("function");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Creating a channel that already exists with the same id does not create a second
            // one, so repeated calls reuse the channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannelId;
    }

    /**
     * Passes the application context, whose resources doNotification uses for the large icon, and
     * a null intent.
     */
    public final void initNotification() {
        doNotification(getApplicationContext(),null);
    }

    /**
     * broadcastManager is set first because every device callback and key handler sends through
     * it. Action broadcasts come in through the local manager, while the headset broadcast needs
     * the system registration at the end.
     */
    public final void registerReceivers() {
        broadcastManager=LocalBroadcastManager.getInstance(this);
        // receiverFilter must exist before HeadsetPlugInReceiver is built, because that
        // constructor adds the headset-plug action to this filter.
        receiverFilter = new IntentFilter();
        actionReceiver = new ActionReceiver();
        headsetReceiver=new HeadsetPlugInReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ai.fenrinia.myzenia.action_nc_single");
        intentFilter.addAction("ai.fenrinia.myzenia.action_nc_many");
        intentFilter.addAction("ai.fenrinia.myzenia.action_nc_open");
        intentFilter.addAction("ai.fenrinia.myzenia.action_nc_close");
        intentFilter.addAction("ai.fenrinia.myzenia.action_mix_chat");
        intentFilter.addAction("ai.fenrinia.myzenia.action_mix_sang");
        intentFilter.addAction("ai.fenrinia.myzenia.action_mix_mid");
        intentFilter.addAction("ai.fenrinia.myzenia.action_bg_open");
        intentFilter.addAction("ai.fenrinia.myzenia.action_bg_close");
        intentFilter.addAction("ai.fenrinia.myzenia.action_effect_open");
        intentFilter.addAction("ai.fenrinia.myzenia.action_changing_open");
        intentFilter.addAction("ai.fenrinia.myzenia.action_volume_zhibo");
        intentFilter.addAction("ai.fenrinia.myzenia.action_volume_huatong");
        intentFilter.addAction("ai.fenrinia.myzenia.action_volume_bgm");
        intentFilter.addAction("com.notification.myzenia.refresh");
        intentFilter.addAction("com.notification.myzenia.earback");
        intentFilter.addAction("com.notification.myzenia.enableraw");
        intentFilter.addAction("com.notification.myzenia.disableraw");
        intentFilter.addAction("ai.fenrinia.myzenia.action_front_start_once");
        intentFilter.addAction("ai.fenrinia.myzenia.action_back_stop_once");
        intentFilter.addAction("ai.fenrinia.myzenia.action_enable_external_music");
        intentFilter.addAction("ai.fenrinia.myzenia.action_disable_external_music");
        intentFilter.addAction("ai.fenrinia.myzenia.action_hide_floatring_menu");
        intentFilter.addAction("ai.fenrinia.myzenia.action_show_floatring_menu");
        intentFilter.addAction("ai.fenrinia.myzenia.action_hide_floating_bgm");
        intentFilter.addAction("ai.fenrinia.myzenia.action_hide_floating_mix");
        intentFilter.addAction("ai.fenrinia.myzenia.action_hide_floating_st");
        intentFilter.addAction("ai.fenrinia.myzenia.action_close_text_floating_menu");
        // Only local broadcasts from inside the app reach ActionReceiver. Registered actions that
        // handleAction has no case for, such as the mix and floating-menu ones, fall through to
        // its default branch.
        broadcastManager.registerReceiver(actionReceiver,intentFilter);
        // The headset receiver is registered with the system using the filter filled in its own
        // constructor.
        registerReceiver(headsetReceiver,receiverFilter); //耳机插拔
    }

    @Override
    public void onCreate() {
        // Order matters: receivers first so that broadcastManager exists, then the foreground
        // notification, and only then the two callbacks that may start firing broadcasts.
        super.onCreate();
        LogUtil.debug(TAG,"onCreate: 创建 LocalService");
        registerReceivers();
        initNotification();
        setUsbAudioListener(deviceCallback);
        setFinishCallback(playbackCallback);

    }

    /**
     * Both receivers are unregistered here, after the foreground notification is removed, and the
     * key timers are cancelled.
     */
    @Override
    public void onDestroy() {
        // super.onDestroy runs first, so the base service shuts down before these receivers and
        // timers are released.
        super.onDestroy();
        LogUtil.debug(TAG,"onDestroy()--------------");
        // Passing true removes the foreground notification along with the foreground state.
        stopForeground(true);
        broadcastManager.unregisterReceiver(actionReceiver);
        unregisterReceiver(headsetReceiver);
        // The key timers' threads and the raw-recording tick end with the service.
        upTimer.cancel();
        downTimer.cancel();
        confirmTimer.cancel();
        bgmTimer.cancel();
        changingTimer.cancel();
        volumeTimer.cancel();
        mixTimer.cancel();
        tickHandler.removeMessages(1000);
    }
    /**
     * scanUsbDevices runs on every start command, not just the first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_STICKY, so the system recreates the service after killing it, and the
        // recreated service goes through onCreate and this rescan again.
        super.onStartCommand(intent, flags, startId);
        LogUtil.info(TAG,"原onStart()----->");
        scanUsbDevices();
        return START_STICKY;//后台应用回收后重启
    }
    /**
     * Only logs whether a headset is plugged in; the state extra equal to 1 means plugged in, and
     * any other value is read as unplugged.
     */
    public class HeadsetPlugInReceiver extends BroadcastReceiver {
        public HeadsetPlugInReceiver(){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                // Both API branches add the same action, so the filter holds ACTION_HEADSET_PLUG
                // on every version.
                receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            }else{
                receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null){
                if (intent.hasExtra("state")){
                    // The state is read only when the extra is present, so broadcasts without it
                    // are ignored.
                    boolean isPlugIn=intent.getExtras().getInt("state")==1;
                    LogUtil.debug(TAG,"耳机插入状态 ："+isPlugIn);
                }
            }
        }
    }//耳机插拔广播

    /**
     * Logs each local action and hands it to handleAction on the main thread, where
     * LocalBroadcastManager delivers asynchronous broadcasts.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.info(TAG,intent.getAction());
            handleAction(intent);
        }
    }

    /**
     * A null recorder is skipped, so this can run even when raw recording was never enabled. The
     * field keeps its reference after release.
     */
    public void releaseRecorder(){
        if(recorder!=null){
            recorder.release();
        }
    }

    /**
     * Called before releaseRecorder in the disableraw action, so recording is stopped before its
     * resources are freed.
     */
    public void stopRecord(){
        if(recorder!=null){
            recorder.stop();
        }
    }

    public final void requestKey() {
        LogUtil.debug(TAG,"requestKey()--->");
        if(!TextUtils.isEmpty(DeviceState.controlDeviceId)){
        }
        if(!TextUtils.isEmpty(DeviceState.recordDeviceId)){
        }
    }

    /**
     * Plays a raw file through a local AudioTrack on its own thread, looping it until the track is
     * stopped. Only the V1962A branches in handleAction call it.
     */
    public void startBackGroundPlay(String filePath) {
        LogUtil.error(TAG,"----------------------------->startBackGroundPlay");
        // Any previous track is stopped, released and set to null first, so the null check below
        // always builds a new track.
        stopBackGroundPlay();
        if (audioTrack == null) {
            // The track is 48 kHz mono 16-bit PCM in stream mode with the minimum buffer size, and
            // the file bytes are written as they are, so the file has to hold PCM in that same
            // format.
            int playBufSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
        }
        // play is called before any data is written. In stream mode the track then plays each
        // buffer as soon as it is written.
        audioTrack.play();
        // Each call creates its own single-thread executor for the playback loop, shut down once
        // the loop has ended.
        ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
        // The loop writes only into the track it was started with.
        final AudioTrack track = audioTrack;
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The outer loop reopens the file and plays it again from the start after
                    // every pass. It ends once stopBackGroundPlay has released this track.
                    while (track == audioTrack) {
                        // A missing or unreadable file throws here, the catch below logs it, and
                        // the thread ends without writing anything.
                        FileInputStream fis = new FileInputStream(filePath);
                        byte[] buffer = new byte[960];//每次从文件中读取960字节，即10毫秒的音频数据
                        // The inner loop stops either at the end of the file or as soon as
                        // audioTrack no longer refers to this track, so a stop request ends
                        // playback within one buffer.
                        while (fis.available() > 0 && track == audioTrack) {
                            int read = fis.read(buffer);
                            // Only positive byte counts are written; 0 and -1, the end-of-stream
                            // value, are skipped along with the two AudioTrack error codes.
                            if (read != AudioTrack.ERROR_INVALID_OPERATION && read != AudioTrack.ERROR_BAD_VALUE && read != 0 && read != -1) {
                                track.write(buffer, 0, read);
                            }
                        }
                        // Each pass closes its stream before the outer loop reopens the file for
                        // the next pass.
                        fis.close();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // shutdown lets the queued loop run to its end and stops the pool from taking any new
        // task.
        singleThreadPool.shutdown();
    }

    /**
     * Ends the playback thread of startBackGroundPlay by releasing the track and setting the
     * shared field to null, which the loop's identity check sees.
     */
    public void stopBackGroundPlay() {
        LogUtil.error(TAG,"----------------------------->stopBackGroundPlay");
        if (audioTrack != null) {
            // stop is skipped on a track that is already stopped, but release always runs for a
            // non-null track.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Needs recorder to be non-null; only the enableraw branch calls this, right after it creates
     * the Recorder.
     */
    public void startRecord(String fileName) {
        Log.v(TAG, "onStart1Click startRecord...");
        recorder.start(fileName);
    }

    // The music just opened plays at the background volume last chosen in the floating menu.
    public void onBackgroundMusicOpen() {
        // The stored volume defaults to 0.75 when the key has never been saved.
        setBackgroundMusicVolume(ConfigStore.getFloat(appContext,"config_backgroundvulume",0.75f));
    }

    /**
     * Noise suppression and echo cancellation are switched on and off together, and only after
     * refreshNc. Voice tuning is always switched off at the end, so every device-ready starts
     * with no effect active, whatever was last chosen.
     */
    public final void initDeviceConfig() {
        ConfigStore.getBoolean(appContext,"config_myzenia_two_mic_mode",false);
        // The enc mode flag defaults to false, so without a saved value noise suppression and echo
        // cancellation are switched off.
        boolean encMode=ConfigStore.getBoolean(appContext,"config_myzenia_enc_mode",false);
        refreshNc();
        if(encMode){
            AudioEngine.getInstance().control(1,"rnn_on","");
            AudioEngine.getInstance().control(1,"aec_on","");
        }else{
            AudioEngine.getInstance().control(1,"rnn_off","");
            AudioEngine.getInstance().control(1,"aec_off","");
        }
        boolean earBack = ConfigStore.getBoolean(appContext,"config_myzenia_ear_back",false);
        if(earBack){
            // The ear-back start is posted rather than run at once, which lets onComboStopped
            // remove it if the device stops before the main thread runs it.
            earBackHandler.post(earBackTask);
        }else{
            stopSelfEarback();
        }
        // Ducking defaults to off when nothing has been saved.
        boolean duck=ConfigStore.getBoolean(appContext,"config_myzenia_duck",false);
        enableDuck(duck);
        //关闭调音
        AudioEngine.getInstance().control(1,"soundtouch_off","");
        AudioEngine.getInstance().control(1,"aEffect_off","");
    }

    /**
     * Builds and posts a high-priority media-style notification that opens MainActivity, then
     * makes it the service's foreground notification. The context argument is used only to load
     * the large icon.
     */
    public void doNotification(Context context, Intent intent) {
        LogUtil.debug(TAG,"doNotification---------------->");
        notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification of the app is cancelled first, so only the newly built one remains.
        notificationManager.cancelAll();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClass(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same request, so the tap
        // always uses this launch intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The single action button fires the intent3 broadcast, and it is the action at index 0
        // that the compact view shows.
        PendingIntent actionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.notification.app.intent3"), 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), ai.fenrinia.myzenia.R.mipmap.app_icon2_ju);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createNotificationChannel());
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(ai.fenrinia.myzenia.R.mipmap.ic_launcher_round);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle("");
        builder.setContentText("");
        builder.setWhen(System.currentTimeMillis());
        builder.addAction(0, "", actionIntent);
        notificationBuilder = builder;
        notificationBuilder.setOngoing(false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // Index 0 refers to the one action added above; the compact view shows only that button.
        style.setShowActionsInCompactView(new int[]{0});
        notificationBuilder.setStyle(style);
        notification = notificationBuilder.build();
        // The notification is posted and then promoted with the same id, so the system shows a
        // single entry.
        notificationManager.notify(notificationId, notification);
        startForeground(notificationId, notification);
    }

    /**
     * Dispatches on the action string. Each branch reads its own extras or ConfigStore keys and
     * calls base-service or AudioEngine methods; several branches add local playback only on the
     * V1962A model.
     */
    public final void handleAction(Intent intent) {
        intent.getAction();
        switch(intent.getAction()){
            case "ai.fenrinia.myzenia.action_nc_single":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_nc_single");
                // The single-mode request only takes effect while config_ncswitch is 1, which is
                // also the default when nothing is stored. Any other value ignores it.
                int ncSwitch=ConfigStore.getInt(appContext,"config_ncswitch",1);
                LogUtil.debug(TAG,"ncswitch----------->"+ncSwitch);
                if(1==ncSwitch){
                    enableSingleNc(true,true);
                }
                break;
            case "ai.fenrinia.myzenia.action_nc_many":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_nc_many");
                int ncMany=ConfigStore.getInt(appContext,"config_ncswitch",1);
                LogUtil.debug(TAG,"ncswitch----------->"+ncMany);
                if(1==ncMany){
                    enableMultiNc(true,true);
                }
                break;
            case "ai.fenrinia.myzenia.action_nc_open":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_nc_open");
                // The mode defaults to 1, single. Values other than 1 and 2 leave noise
                // suppression unchanged.
                int ncmode=ConfigStore.getInt(appContext,"config_ncmode",1);
                if(1==ncmode){
                    enableSingleNc(true,true);
                }else if(2==ncmode){
                    enableMultiNc(true,true);
                }
                break;
            case "ai.fenrinia.myzenia.action_nc_close":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_nc_close");
                disableNc(true,true);
                break;
            case "ai.fenrinia.myzenia.action_bg_open":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_bg_open");
                // The bean arrives as a serializable extra, and only its file path is used here.
                BackGroundBeans backGroundBeans=(BackGroundBeans) intent.getSerializableExtra("backGroundBeans");
                if(DeviceInfoUtil.isVivo()){
                    if("V1962A".equals(DeviceInfoUtil.getModel())){
                        LogUtil.debug(TAG,"vivo s6");
                        setBackgroundMusic(backGroundBeans.filePath);
                        startBackGroundPlay(backGroundBeans.filePath);
                    }else{
                        setBackgroundMusic(backGroundBeans.filePath);
                    }
                }else{
                    setBackgroundMusic(backGroundBeans.filePath);
                }
                // Runs after the music has been set, so the newly opened track plays at the saved
                // volume.
                onBackgroundMusicOpen();
                break;
            case "ai.fenrinia.myzenia.action_bg_close":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_bg_close");
                if(DeviceInfoUtil.isVivo()){
                    if("V1962A".equals(DeviceInfoUtil.getModel())){
                        LogUtil.debug(TAG,"vivo s6");
                        stopBackgroundMusic();
                        stopBackGroundPlay();
                    }else{
                        stopBackgroundMusic();
                    }
                }else{
                    stopBackgroundMusic();
                }
                break;
            case "ai.fenrinia.myzenia.action_effect_open":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_effect_open");
                // Only the bean's file path is passed on, in every branch.
                EffectBeans effectBeans=(EffectBeans) intent.getSerializableExtra("effectBeans");
                // On V1962A the effect is played both through setEffectMusic and locally, matching how
                // background music is handled on that model.
                if(DeviceInfoUtil.isVivo()){
                    if("V1962A".equals(DeviceInfoUtil.getModel())){
                        LogUtil.debug(TAG,"vivo s6");
                        setEffectMusic(effectBeans.filePath);
                        setEffectPlayMusic(effectBeans.filePath);
                    }else{
                        setEffectMusic(effectBeans.filePath);
                    }
                }else{
                    setEffectMusic(effectBeans.filePath);
                }
                break;
            case "ai.fenrinia.myzenia.action_changing_open":
                LogUtil.debug(TAG,"ai.fenrinia.myzenia.action_changing_open");
                ChangingBeans changingBeans=(ChangingBeans) intent.getSerializableExtra("changingBeans");
                // Sound touch is enabled before the preset check, so the "原音" branch still runs
                // with it enabled.
                setSoundTouchEnabled(true);
                // The preset named "原音" switches off all four stages, and no parameters are sent
                // for it. setSoundTouchEnabled(true) has already run for every preset, this one
                // included.
                if("原音".equals(changingBeans.getName())){
                    AudioEngine.getInstance().control(1,"soundtouch_off","");
                    AudioEngine.getInstance().control(1,"aEffect_off","");
                    AudioEngine.getInstance().control(1,"reverb_off","");
                    AudioEngine.getInstance().control(1,"autotalent_off","");
                }else{
                    // Every preset value is read, but only rate, pitch, the equaliser and the
                    // reverb pass through the shared arrays; the autotalent values go straight to
                    // the engine.
                    float tempo=changingBeans.getEq_tempo();
                    float pitch=changingBeans.getEq_pitch();
                    float rate=changingBeans.getEq_rate();
                    float eq60Hz=changingBeans.getEq_60Hz();
                    float eq230Hz=changingBeans.getEq_230Hz();
                    float eq910Hz=changingBeans.getEq_910Hz();
                    float eq3600Hz=changingBeans.getEq_3600Hz();
                    float eq14000Hz=changingBeans.getEq_14000Hz();
                    float reverbRoomsize=changingBeans.getReverb_roomsize();
                    float reverbDamp=changingBeans.getReverb_damp();
                    float reverbDry=changingBeans.getReverb_dry();
                    float reverbWet=changingBeans.getReverb_wet();
                    float reverbWidth=changingBeans.getReverb_width();

                    float tune=changingBeans.getTune();
                    float fixed=changingBeans.getFixed();
                    float pull=changingBeans.getPull();
                    String key=changingBeans.getKey();
                    float amount=changingBeans.getAmount();
                    float smooth=changingBeans.getSmooth();
                    float shift=changingBeans.getShift();
                    float scwarp=changingBeans.getScwarp();
                    float lfoamp=changingBeans.getLfoamp();
                    float lforate=changingBeans.getLforate();
                    float lfoshape=changingBeans.getLfoshape();
                    float lfosymm=changingBeans.getLfosymm();
                    float lfoquant=changingBeans.getLfoquant();
                    float fcorr=changingBeans.getFcorr();
                    float fwarp=changingBeans.getFwarp();
                    float mix=changingBeans.getMix();
                    soundTouchValues[0]=tempo;
                    soundTouchValues[1]=pitch;
                    soundTouchValues[2]=rate;
                    // The equaliser gains are cast to int, which truncates toward zero: 2.9
                    // becomes 2 and -1.5 becomes -1.
                    eqBandValues[0]=(int)eq60Hz;
                    eqBandValues[1]=(int)eq230Hz;
                    eqBandValues[2]=(int)eq910Hz;
                    eqBandValues[3]=(int)eq3600Hz;
                    eqBandValues[4]=(int)eq14000Hz;
                    reverbValues[0]=reverbRoomsize;
                    reverbValues[1]=reverbDamp;
                    reverbValues[2]=reverbDry;
                    reverbValues[3]=reverbWet;
                    reverbValues[4]=reverbWidth;

                    // The tempo sent is never the preset's own value, which is overwritten here. A
                    // rate of 0 becomes rate 1 and tempo 1, and a rate of 0.8 gives a tempo of
                    // about 1.25, the reciprocal.
                    if(soundTouchValues[2]==0){
                        soundTouchValues[2]=1;
                        soundTouchValues[0]=1;
                    }else{
                        soundTouchValues[0]=1/soundTouchValues[2];
                    }
                    // With a control device the four stages are switched on and every value is
                    // sent as a live control. Without one, the values are stored through the
                    // noDevice setters instead.
                    if(DeviceState.controlDeviceId!=null){
                        AudioEngine.getInstance().control(1,"soundtouch_on","");
                        AudioEngine.getInstance().control(1,"aEffect_on","");
                        AudioEngine.getInstance().control(1,"reverb_on","");
                        AudioEngine.getInstance().control(1,"autotalent_on","");
                        // Numbers become strings by concatenation: floats keep their decimal form,
                        // such as 1.25, and the equaliser ints have none, such as 3.
                        AudioEngine.getInstance().control(1,"tempo",soundTouchValues[0]+"");
                        AudioEngine.getInstance().control(1,"pitch",soundTouchValues[1]+"");
                        AudioEngine.getInstance().control(1,"rate",soundTouchValues[2]+"");
                        AudioEngine.getInstance().control(1,"band-60",eqBandValues[0]+"");
                        AudioEngine.getInstance().control(1,"band-230",eqBandValues[1]+"");
                        AudioEngine.getInstance().control(1,"band-910",eqBandValues[2]+"");
                        AudioEngine.getInstance().control(1,"band-3600",eqBandValues[3]+"");
                        AudioEngine.getInstance().control(1,"band-14000",eqBandValues[4]+"");
                        // The numeric keys carry the five reverb values in array order, except
                        // that 508 takes the wet value and 507 the width.
                        AudioEngine.getInstance().control(1,"504",reverbValues[0]+"");
                        AudioEngine.getInstance().control(1,"505",reverbValues[1]+"");
                        AudioEngine.getInstance().control(1,"506",reverbValues[2]+"");
                        AudioEngine.getInstance().control(1,"508",reverbValues[3]+"");
                        AudioEngine.getInstance().control(1,"507",reverbValues[4]+"");
                        AudioEngine.getInstance().control(1,"autotalent_tune",""+tune);
                        AudioEngine.getInstance().control(1,"autotalent_fixed",""+fixed);
                        AudioEngine.getInstance().control(1,"autotalent_pull",""+pull);
                        AudioEngine.getInstance().control(1,"autotalent_key",""+key);
                        AudioEngine.getInstance().control(1,"autotalent_amount",""+amount);
                        AudioEngine.getInstance().control(1,"autotalent_smooth",""+smooth);
                        AudioEngine.getInstance().control(1,"autotalent_shift",""+shift);
                        AudioEngine.getInstance().control(1,"autotalent_scwarp",""+scwarp);
                        AudioEngine.getInstance().control(1,"autotalent_lfoamp",""+lfoamp);
                        AudioEngine.getInstance().control(1,"autotalent_lforate",""+lforate);
                        AudioEngine.getInstance().control(1,"autotalent_lfoshape",""+lfoshape);
                        AudioEngine.getInstance().control(1,"autotalent_lfosymm",""+lfosymm);
                        AudioEngine.getInstance().control(1,"autotalent_lfoquant",""+lfoquant);
                        AudioEngine.getInstance().control(1,"autotalent_fcorr",""+fcorr);
                        AudioEngine.getInstance().control(1,"autotalent_fwarp",""+fwarp);
                        AudioEngine.getInstance().control(1,"autotalent_mix",""+mix);
                    }else{
                        // The whole arrays are handed over here, including the derived tempo, so
                        // they should not be reused for another purpose while the engine may still
                        // hold them.
                        AudioEngine.getInstance().noDeviceSetSoundTouchValue(soundTouchValues);
                        AudioEngine.getInstance().noDeviceSetEqBandValue(eqBandValues);
                        AudioEngine.getInstance().noDeviceSetReverbValue(reverbValues);
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_tune",""+tune);
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_fixed",""+fixed);
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_pull",""+pull);
                        AudioEngine.getInstance().noDeviceSetAutoTalentValue("static_autotalent_key",""+key);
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
                }
                break;
            case "ai.fenrinia.myzenia.action_volume_zhibo":
                // A missing extra gives 0.0, and that value is passed on unchanged.
                float liveVolume=intent.getFloatExtra("single1result",0.0f);
                setFinalVoiceFrac(liveVolume);
                break;
            case "ai.fenrinia.myzenia.action_volume_huatong":
                float micVolume=intent.getFloatExtra("single2result",0.0f);
                setHumanVoiceFrac(micVolume);
                break;
            case "ai.fenrinia.myzenia.action_volume_bgm":
                float bgmVolume=intent.getFloatExtra("single4result",0.0f);
                // All branches set the device's background-music volume, and only V1962A also sets
                // the volume of its local playback.
                if(DeviceInfoUtil.isVivo()){
                    if("V1962A".equals(DeviceInfoUtil.getModel())){
                        LogUtil.debug(TAG,"vivo s6");
                        setBackgroundMusicVolume(bgmVolume);
                        setLocalBgmVolume(bgmVolume);
                    }else{
                        setBackgroundMusicVolume(bgmVolume);
                    }
                }else{
                    setBackgroundMusicVolume(bgmVolume);
                }
                break;
            case "com.notification.myzenia.refresh":
                refreshLiveMode();
                break;
            case "com.notification.myzenia.earback":
                refreshEarBack();
                break;
            case "com.notification.myzenia.enableraw":
                LogUtil.debug(TAG,"NOTIFIATION_APP_ENABLE_RAW");
                // The tick starts even when audioSource is null, so the timer broadcasts run with
                // no recording behind them.
                tickHandler.sendEmptyMessageDelayed(1000,1000);
                if (audioSource!=null){
                    audioSource.setRawEnabled(true);
                    // The source reports kHz, so 48 becomes 48000 Hz for the Recorder. The channel
                    // count is only logged.
                    int sampleRate=audioSource.getSampleRateKhz()*1000;
                    int channelCount=audioSource.getChannelCount();
                    LogUtil.debug(TAG,"SampleRate"+"="+sampleRate);
                    LogUtil.debug(TAG,"Channels"+"="+channelCount);
                    // A new Recorder is built for each enable, and every session writes to the
                    // same fixed file name in the raw-audio directory.
                    recorder=new Recorder(this,sampleRate);
                    startRecord(FileUtil.getRawAudioDir(appContext)+ File.separator+"PHONEMIC_TEST"+".raw");
                }
                break;
            case "com.notification.myzenia.disableraw":
                LogUtil.debug(TAG,"NOTIFIATION_APP_DISABLE_RAW");
                // Stopping the tick and zeroing the counter means the next recording's first
                // broadcast reads 00:01 again.
                tickHandler.removeMessages(1000);
                elapsedSeconds=0;
                if (audioSource!=null){
                    audioSource.setRawEnabled(false);
                    // The recorder is stopped and released only when audioSource is non-null,
                    // which mirrors the guard on the enable side.
                    stopRecord();
                    releaseRecorder();
                }
                break;
            case "ai.fenrinia.myzenia.action_enable_external_music":
                setExternalMusic(true);
                break;
            case "ai.fenrinia.myzenia.action_disable_external_music":
                setExternalMusic(false);
                break;
            // The foreground and background notices are only logged; nothing else in the service
            // changes.
            case "ai.fenrinia.myzenia.action_front_start_once":
                LogUtil.debug(TAG,"前台-onActivityStarted=");
                break;
            case "ai.fenrinia.myzenia.action_back_stop_once":
                LogUtil.debug(TAG,"后台-onActivityStopped=");
                break;
            // Unlisted actions, including the registered mix and floating-menu ones, are ignored
            // here.
            default:
                break;
        }
    }
}
