/*
 * Binds an Android service that owns one USB audio source, tunes it after attach and forwards its
 * frames and events to one UsbAudioListener. scanUsbDevices registers usbEventListener. An attach
 * stores the source and, after a 500 ms debounce, opens it on a new thread and prepares it. It
 * then reads the SN on the main looper and may start mic volume tuning. Volume, sidetone and SN
 * loops are Runnables that re-post themselves on main-looper Handlers and keep their own retry
 * counters. Shared device state sits in static DeviceState and UsbDeviceMode fields, which
 * stopUsbSource resets. Background music is cut into bufferSize chunks that device messages pull,
 * and the first source error schedules a teardown and rescan.
 */
package ai.fenrinia.usb.service;

import sdk.audio.usb.UsbAudioService;
import sdk.audio.usb.UsbEventListener;
import sdk.audio.usb.source.AudioSource;
import sdk.audio.usb.util.ByteUtil;
import sdk.audio.usb.util.DeviceInfoUtil;
import sdk.audio.usb.util.AudioEngine;
import sdk.audio.usb.util.DeviceState;
import sdk.audio.usb.util.ModelUtil;
import sdk.audio.usb.util.UsbDeviceMode;

import ai.fenrinia.usb.AudioPlayBack;
import ai.fenrinia.usb.UsbAudio2;
import app.file.LogUtil;
import ai.fenrinia.usb.driver.receiver.UsbSysReceiver;
import ai.fenrinia.usb.oboeNativeMethods;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLocalService extends Service {
    private final String TAG = "BaseLocalService";

    /**
     * One worker thread for setEffectMusic and setBackgroundMusic, so file loads run in submission
     * order and off the main thread.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by onDeviceAttached. destroyUsbSource clears it only when the source is open, while
     * errorRunnable and onDestroy always clear it. Nearly every wrapper below checks it for null
     * and falls back to a no-op or a default value.
     */
    public AudioSource audioSource;
    public Context appContext;
    /**
     * scanUsbDevices fixes it at 2 before setDeviceType. In this class it otherwise only picks the
     * log prefix in scanUsbDevices and initializeUsb.
     */
    public int deviceModel;
    /**
     * Written by initAudioParams: false when there is no AudioManager or AudioRecord rejects the
     * output sample rate. togglePlayback and stopOpenSlEs do nothing while it is false.
     */
    public boolean audioSupported;
    /**
     * Kept as the raw AudioManager property strings; initAudioParams and startOpenSlEs parse them
     * with Integer.parseInt before use.
     */
    public String sampleRate;
    public String framesPerBuffer;

    public AudioManager audioManager;
    public UsbAudioService usbAudioService;
    public UsbAudioListener listener;

    /**
     * Target and mode read by micRunnable. Mode 1 steps the volume up or down one command at a
     * time, mode 2 sends a set command followed by the value, and any other mode ends the loop at
     * once.
     */
    public int micTargetVolume;
    public int micMode;
    /**
     * Target and mode for speakerRunnable, with the same meaning of modes 1 and 2 as for the mic.
     */
    public int speakerTargetVolume;
    public int speakerMode;

    // 系统广播接收器：处理 USB 插拔
    public UsbSysReceiver sysReceiver = new UsbSysReceiver();

    // 权限广播接收器：处理 USB 授权结果
    public BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the custom action registered in registerPermissionReceiver is handled. A grant
            // always leads to a rescan, while a denial rescans only when the device's vendor and
            // product IDs count as a combo device and is otherwise ignored.
            if ("ai.fenrinia.usb.device.USB_PERMISSION".equals(intent.getAction())) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    LogUtil.debug(TAG, "granted=" + granted);
                } else {
                    LogUtil.debug(TAG, "granted=" + granted);
                    // dev comes from EXTRA_DEVICE of the permission intent, so the combo check
                    // uses the IDs of the device that was refused, not the UsbDeviceMode current
                    // IDs.
                    boolean combo = UsbDeviceMode.isComboDevice(dev.getVendorId(), dev.getProductId());
                    if (!combo) {
                        return;
                    }
                    LogUtil.debug(TAG, "usb combo--------->");
                }
                scanUsbDevices();
            }
        }
    };

    /**
     * Like the other no-argument Handlers here, it binds to the looper of the thread that builds
     * the service, so its Runnables run on the main thread.
     */
    public Handler pollHandler = new Handler();
    public int pollIntervalMs = 1000;      // 轮询间隔（ms）
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run only schedules the next one pollIntervalMs later; onDestroy removes any
            // pending run.
            pollHandler.postDelayed(pollRunnable, pollIntervalMs);
        }
    };

    public Handler initHandler = new Handler();
    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // Reverb, speedup and SoundTouch are turned off and the frame callback is installed
            // before open(), so a freshly attached device starts with these effects off and
            // delivers frames to the listener from the first one.
            audioSource.setReverbEnabled(false);
            audioSource.setSpeedupEnabled(false);
            audioSource.setSoundTouchEnabled(false);
            audioSource.setCallback(audioDataListener);

            LogUtil.error(TAG, "---------------------初始化--->");
            // open() and the rest of initializeUsb run on a new plain thread, keeping the main
            // looper free; initializeUsb measures and logs how long open() took.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initializeUsb();
                }
            }).start();
        }
    };

    public UsbEventListener usbEventListener = new UsbEventListener() {
        @Override
        public void onDeviceAttached(AudioSource source) {
            LogUtil.debug(TAG, "---------------------->onDeviceAttached.");
            // The newest source always replaces the old one. Cancelling and re-posting
            // initRunnable means several attach events within 500 ms lead to a single
            // initialisation using the last source.
            audioSource = source;
            initHandler.removeCallbacks(initRunnable);
            initHandler.postDelayed(initRunnable, 500L);
        }

        @Override
        public void onDeviceDetached() {
            LogUtil.error(TAG, "--onDeviceDetached." + UsbDeviceMode.currentVendorId + " " + UsbDeviceMode.currentProductId);
            if (audioSource != null) {
                // Single-mode devices keep their source on detach: nothing is stopped or destroyed
                // for them and only the listener is told.
                boolean single = UsbDeviceMode.isSingleDevice(UsbDeviceMode.currentVendorId, UsbDeviceMode.currentProductId);
                if (single) {
                    LogUtil.error(TAG, "--onDeviceDetached.is single mode");
                } else {
                    // Teardown here needs the device in use to be the one unplugged (its name already
                    // cleared). Otherwise a non-single device keeps its source. Music and monitor are
                    // switched off before stop and destroy.
                    if (DeviceState.currentDevice == null) {
                        LogUtil.error(TAG, "--onDeviceDetached.is combo mode");
                        audioSource.setBackgroundMusicPlaying(false);
                        audioSource.disableBackgroundMusic();
                        audioSource.setMonitorEnabled(false);
                        stopUsbSource();
                        destroyUsbSource();
                    }
                }
            }
            // The listener hears about every detach, whether or not a source existed or was torn
            // down.
            if (null != listener) {
                listener.onDeviceDetached();
            }
        }

        @Override
        public void onDeviceError(int errNo) {
            // Only two codes are named in the log; every code, known or not, is passed on to the
            // listener.
            if (errNo == UsbAudioService.ERROR_NO_DEVICES) {
                LogUtil.info(TAG, "onDeviceError ERROR_NO_DEVICES");
            } else if (errNo == UsbAudioService.ERROR_DRIVER_INIT_FAIL) {
                LogUtil.info(TAG, "onDeviceError ERROR_DRIVER_INIT_FAIL");
            }
            UsbAudioListener usbAudioListener = listener;
            if (usbAudioListener != null) {
                usbAudioListener.onDeviceError(errNo);
            }
        }

    };

    /**
     * Frame and status callbacks are forwarded unchanged to the current listener and dropped while
     * it is null; errors may also start recovery, and messages drive background-music streaming.
     */
    public AudioSource.Listener audioDataListener = new AudioSource.Listener() {

        @Override
        public void onFrameIn(byte[] data) {
            if (null != listener) listener.onAudioFrameIn(data);
        }

        @Override
        public void onFrameOut(byte[] data) {
            if (null != listener) listener.onAudioFrameOut(data);
        }

        @Override
        public void onFrame(byte[] data) {
            if (null != listener) listener.onAudioFrame(data);

        }

        @Override
        public void onFrameSized(byte[] data, int dataSize) {
            if (null != listener) listener.onAudioFrameSized(data, dataSize);
        }

        @Override
        public void onStatus(int status) {
            if (null != listener) listener.onStatusChanged(status);
        }

        @Override
        public void onError(int error) {
            LogUtil.debug(TAG, "--onError(int errNo)----------------------------------------------------");

            // canRecover lets only the first error start a recovery: errorRunnable runs 2 s later
            // and sets the flag back to true when it finishes, so errors that arrive in between
            // are only forwarded.
            if (canRecover) {
                canRecover = false;
                errorHandler.postDelayed(errorRunnable, 2000L);
            }
            if (null != listener) listener.onError2(error);
        }

        @Override
        public void onMessage(int slot) {
            // The device's slot number travels as msg.what, so streamFileToSource runs on the main
            // looper and fills exactly the slot that asked for data.
            Message msg = Message.obtain();
            msg.what = slot;
            messageHandler.sendMessage(msg);
        }

    };

    // 音乐文件输入流
    public InputStream musicStream;
    // 单次写入的数据量
    public int bufferSize = 30720000;
    // 文件总大小
    public int fileSize;
    // 发送音频数据的次数
    public int chunkCount;
    // 已经发送的音频数据的次数
    public int chunkIndex;
    // 回调
    public PlaybackCallback finishCallback;


    /**
     * Each message from the source feeds one chunk of the loaded music file into the slot given by
     * msg.what.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            streamFileToSource(msg.what);
            return false;
        }
    });


    public boolean canRecover = true;
    public Handler errorHandler = new Handler();
    /**
     * Full reset after a source error: stop and close, then destroy the source if destroyUsbSource
     * left it because it was not open. It then scans for devices again so a fresh attach rebuilds
     * everything.
     */
    public Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            stopUsbSource();
            destroyUsbSource();

            if (null != audioSource) {
                audioSource.destroy();
                audioSource = null;
            }

            LogUtil.debug(TAG, "mErrorRunnable--------->");

            // canRecover is set back to true only after the rescan call returns, so an error
            // raised during the rescan itself cannot schedule a second recovery.
            scanUsbDevices();
            canRecover = true;
        }
    };

    public Handler snHandler = new Handler();
    public int snRetryCount = 0;
    public Runnable snRunnable = new Runnable() {
        @Override
        public void run() {
            // First posted by initializeUsb right after startUsbSource; audioSource must still be
            // set when this runs.
            DeviceState.sn = audioSource.getSn();
            LogUtil.debug(TAG, "FenriniaConfig.Sn=" + DeviceState.sn);
            // The counter is incremented before the check, so at most 3 reads are made, with
            // GET_SN sent between them every volumePollDelayMs. onFinalConfig runs even when
            // the SN is still empty.
            snRetryCount = snRetryCount + 1;
            if (TextUtils.isEmpty(DeviceState.sn)) {
                if (snRetryCount < 3) {
                    audioSource.sendCommand(UsbAudio2.GET_SN);
                    snHandler.postDelayed(snRunnable, volumePollDelayMs);
                    return;
                }
            }
            // The counter is cleared before the final step so the next device gets three fresh
            // reads.
            snRetryCount = 0;
            onFinalConfig();
        }
    };
    /**
     * Delay shared by the SN retries and the mic, sidetone and speaker loops: each sends a command
     * and reads the result 300 ms later.
     */
    public int volumePollDelayMs = 300;
    public Handler micHandler = new Handler();
    public int micCheckCount = 0;
    // Steps (mode 1) or sets (mode 2) the mic volume until the device reports the target
    public Runnable micRunnable = new Runnable() {
        @Override
        public void run() {
            // getMicVolume returns 0 when there is no source, and 0 is one of the readings that
            // count toward the limit of three.
            int volume = getMicVolume();
            LogUtil.debug(TAG, "mic:volume=" + volume);
            LogUtil.debug(TAG, "mCurrentProductId=" + UsbDeviceMode.currentProductId);
            // Three counted checks end the loop: the counter is cleared and control falls through
            // to startSpeedupEar2Speaker, as it does for any product that is not the combo product
            // ID.
            if (micCheckCount >= 3) {
                micCheckCount = 0;
            } else if (UsbDeviceMode.PRODUCT_ID_COMBO == UsbDeviceMode.currentProductId) {
                // Readings of 255 or 0 always count toward the limit. For other readings mode 1
                // clears the counter, so stepping goes on until the reading matches, while mode 2
                // counts every attempt. Example in mode 1 with target 20: reading 18 sends
                // MIC_VOLUME_UP, 19 sends it again, and 20 ends the loop.
                if (volume == 255 || volume == 0) {
                    micCheckCount++;
                    if (1 == micMode) {
                        if (volume > micTargetVolume) {
                            sendCommand(UsbAudio2.MIC_VOLUME_DONW);
                        } else if (volume < micTargetVolume) {
                            sendCommand(UsbAudio2.MIC_VOLUME_UP);
                        } else {
                            startSpeedupEar2Speaker();
                            return;
                        }
                    } else if (2 == micMode) {
                        if (volume == micTargetVolume) {
                            startSpeedupEar2Speaker();
                            return;
                        }
                        // Mode 2 sends MIC_SET_VOLUME and then the target itself as a second command,
                        // and counts every attempt.
                        sendCommand(UsbAudio2.MIC_SET_VOLUME);
                        sendCommand(micTargetVolume);
                    } else {
                        // An unknown mode stops here without calling startSpeedupEar2Speaker.
                        return;
                    }
                } else if (1 == micMode) {
                    micCheckCount = 0;
                    if (volume > micTargetVolume) {
                        sendCommand(UsbAudio2.MIC_VOLUME_DONW);
                    } else if (volume < micTargetVolume) {
                        sendCommand(UsbAudio2.MIC_VOLUME_UP);
                    } else {
                        startSpeedupEar2Speaker();
                        return;
                    }
                } else if (2 == micMode) {
                    micCheckCount++;
                    if (volume == micTargetVolume) {
                        startSpeedupEar2Speaker();
                        return;
                    }
                    sendCommand(UsbAudio2.MIC_SET_VOLUME);
                    sendCommand(micTargetVolume);
                } else {
                    return;
                }
                // Reached only after a command was sent; the next reading is taken
                // volumePollDelayMs later.
                micHandler.postDelayed(micRunnable, volumePollDelayMs);
                return;
            }
            startSpeedupEar2Speaker();
        }
    };

    public Handler sidetoneHandler = new Handler();
    public int sidetoneCheckCount = 0;
    public Runnable sidetoneRunnable = new Runnable() {
        @Override
        public void run() {
            // Started by startSidetone after SIDETONE_VOLUME_STATE, and only combo products are
            // stepped. Readings of 255, 254 or 0 count toward the limit of three. Any other
            // reading clears the counter, so for such readings the loop keeps stepping until the
            // value equals the threshold.
            int volume = getSidetoneVolume();
            LogUtil.debug(TAG, "1. sidetone volume=" + volume);
            if (sidetoneCheckCount < 3 && UsbDeviceMode.PRODUCT_ID_COMBO == UsbDeviceMode.currentProductId) {
                if (volume == 255 || volume == 254 || volume == 0) {
                    sidetoneCheckCount++;
                } else {
                    sidetoneCheckCount = 0;
                }
                // SIDETONE_VOLUME_DOWN is sent while the reading is above DeviceState.sidetoneThreshold
                // and SIDETONE_VOLUME_UP while it is below, rechecking after each step. Equality ends the
                // loop.
                if (volume > DeviceState.sidetoneThreshold) {
                    sendCommand(UsbAudio2.SIDETONE_VOLUME_DOWN);
                    sidetoneHandler.postDelayed(sidetoneRunnable, volumePollDelayMs);
                    return;
                } else if (volume < DeviceState.sidetoneThreshold) {
                    sendCommand(UsbAudio2.SIDETONE_VOLUME_UP);
                    sidetoneHandler.postDelayed(sidetoneRunnable, volumePollDelayMs);
                    return;
                } else if (volume != DeviceState.sidetoneThreshold) {
                    return;
                }
            } else {
                // The counter is cleared when the limit is hit or the product is not the combo
                // one, and the loop then ends with the finish log.
                sidetoneCheckCount = 0;
            }

            LogUtil.debug(TAG, "sidetone volume=finish");

        }
    };


    public Handler speakerHandler = new Handler();
    public int speakerCheckCount = 0;
    public Runnable speakerRunnable = new Runnable() {
        @Override
        public void run() {
            // Same counting rules as the mic loop, except that 254 also counts as a reading toward
            // the limit of three.
            int volume = getSpeakerVolume();
            LogUtil.debug(TAG, "speaker volume=" + volume);
            LogUtil.debug(TAG, "mSpeakerNum=" + speakerCheckCount);
            if (speakerCheckCount >= 3) {
                speakerCheckCount = 0;
            } else if (UsbDeviceMode.PRODUCT_ID_COMBO == UsbDeviceMode.currentProductId) {
                Handler handler;
                Runnable runnable;
                if (volume == 255 || volume == 254 || volume == 0) {
                    speakerCheckCount++;
                    if (1 == speakerMode) {
                        if (volume > speakerTargetVolume) {
                            sendCommand(UsbAudio2.SPEAKER_VOLUME_DOWN);
                        } else if (volume < speakerTargetVolume) {
                            sendCommand(UsbAudio2.SPEAKER_VOLUME_UP);
                        } else {
                            afterSpeakerVolume();
                            return;
                        }
                        handler = sidetoneHandler;
                        runnable = sidetoneRunnable;
                    } else if (2 == speakerMode) {
                        if (volume == speakerTargetVolume) {
                            afterSpeakerVolume();
                        } else {
                            sendCommand(UsbAudio2.SPEAKER_SET_VOLUME);
                            sendCommand(speakerTargetVolume);
                        }
                        handler = speakerHandler;
                        runnable = speakerRunnable;
                    } else {
                        return;
                    }
                } else if (1 == speakerMode) {
                    speakerCheckCount = 0;
                    if (volume > speakerTargetVolume) {
                        sendCommand(UsbAudio2.SPEAKER_VOLUME_DOWN);
                    } else if (volume < speakerTargetVolume) {
                        sendCommand(UsbAudio2.SPEAKER_VOLUME_UP);
                    } else {
                        afterSpeakerVolume();
                        return;
                    }
                    handler = sidetoneHandler;
                    runnable = sidetoneRunnable;
                } else if (2 == speakerMode) {
                    speakerCheckCount++;
                    if (volume == speakerTargetVolume) {
                        afterSpeakerVolume();
                        return;
                    }
                    sendCommand(UsbAudio2.SPEAKER_SET_VOLUME);
                    sendCommand(speakerTargetVolume);
                    handler = speakerHandler;
                    runnable = speakerRunnable;
                } else {
                    return;
                }
                // Mode 1 cancels a pending sidetone check and mode 2 cancels a pending speaker
                // check. In both modes the next speaker check is then posted on speakerHandler.
                handler.removeCallbacks(runnable);
                speakerHandler.postDelayed(speakerRunnable, volumePollDelayMs);
                return;
            }
            // Reached when the limit was hit or the product is not combo; afterSpeakerVolume only
            // logs.
            afterSpeakerVolume();
        }
    };

    // 使用oboe实现StreamApI输入输出的api
    public int apiType = 0;
    public boolean aaudioSupported = true;

    /**
     * Flipped by togglePlayback and forced by startAAudioEffect, stopAAudio and stopOpenSlEs;
     * togglePlayback uses it to choose between its start and stop paths.
     */
    public Boolean isPlaying = false;

    /**
     * Held by startOpenSlEs and stopOpenSlEs so that a start and a stop on the OpenSL path cannot
     * interleave.
     */
    public ReentrantLock stateLock = new ReentrantLock();

    public Handler playbackHandler = new Handler();

    /**
     * Retry posted 20 ms after togglePlayback finds the player or recorder not ready. It restarts
     * earback by a stop followed by a start, and only while DeviceState.playbackEnabled is set.
     */
    public Runnable playbackRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.error(TAG, "mPlaybackRunable==========");
            if (DeviceState.playbackEnabled) {
                stopSelfEarback();
                startSelfEarback();
            }
        }

    };


    /**
     * In-process binder: a bound client gets the service object itself and then calls methods such
     * as setUsbAudioListener directly.
     */
    public class LocalBinder extends Binder {
        public BaseLocalService getService() {
            return BaseLocalService.this;
        }
    }

    public final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.debug(TAG, "onBind()--------------");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        registerUsbReceiver();
        // The permission receiver is registered only for device types 1, 2, 3 and 5; onDestroy
        // applies the same test so unregistering matches registering.
        int type = DeviceState.deviceType;
        if (1 == type || 2 == type || 3 == type || 5 == type) {
            registerPermissionReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG, "onDestroy()--------------");
        // Pending poll, recovery and init runs are removed first so none of them touches the
        // source while it is being torn down.
        pollHandler.removeCallbacks(pollRunnable);
        errorHandler.removeCallbacks(errorRunnable);
        initHandler.removeCallbacks(initRunnable);
        unregisterReceiver(sysReceiver);
        int type = DeviceState.deviceType;
        if (1 == type || 2 == type || 3 == type || 5 == type) {
            unregisterReceiver(permissionReceiver);
        }
        // stopUsbSource runs before destroyUsbSource because it still needs the source and the
        // current IDs, which it then clears; the final destroy covers a source that was never
        // opened.
        stopUsbSource();
        destroyUsbSource();
        if (null != audioSource) {
            audioSource.destroy();
            audioSource = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.debug(TAG, "onStartCommand()--------------START_STICKY");
        // Types 2, 4 and 5 create the oboe engine unless the phone matches one of the listed
        // manufacturer and model strings. These are the same strings that send
        // startEarbackForDevice and stopByDevice down their non-AAudio paths. START_STICKY is
        // returned in every case.
        int type = DeviceState.deviceType;
        if (2 == type || 4 == type || 5 == type) {
            // Phones that use OpenSL ES or the vivo sidetone path skip the oboe setup
            String brand = DeviceInfoUtil.getManufacturer();
            String model = DeviceInfoUtil.getModel();
            if ("samsung".equals(brand)) {
                if ("SM-N9760".equals(model) || "SM-G9880".equals(model) || "SM-N9700".equals(model) || "SM-G9730".equals(model)) {
                    return START_STICKY;
                }
            } else if ("vivo".equals(brand)) {
                if ("V1962A".equals(model)) {
                    return START_STICKY;
                }
            } else
                "Xiaomi".equals(brand);

            initOboe();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.debug(TAG, "onUnbind()--------------");
        return super.onUnbind(intent);
    }

    /**
     * Reads the phone's output sample rate and frames per buffer, then asks AudioRecord for a
     * 16-bit mono buffer size at that rate. An ERROR or ERROR_BAD_VALUE result marks audio as
     * unsupported.
     */
    public final void initAudioParams() {
        audioSupported = true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            audioSupported = false;
        } else {
            sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int recorderBufSize = AudioRecord.getMinBufferSize(Integer.parseInt(sampleRate), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (recorderBufSize == AudioRecord.ERROR || recorderBufSize == AudioRecord.ERROR_BAD_VALUE) {
                audioSupported = false;
            }
        }
    }

    /**
     * Toggles earback only while playback is enabled: when it is on it is stopped, otherwise it is
     * started; when playback is disabled nothing happens.
     */
    public void refreshEarBack() {
        LogUtil.debug(TAG, "ServiceReceiver:refreshForEarBack--------------->>>");
        if (DeviceState.playbackEnabled) {
            if (DeviceState.earBackOn) {
                DeviceState.earBackOn = false;
                stopSelfEarback();

            } else {
                DeviceState.earBackOn = true;
                startSelfEarback();
            }
        }
    }


    /**
     * Restarts earback with a stop followed by a start, and only when playback is enabled and
     * earback is already on.
     */
    public void refreshLiveMode() {
        LogUtil.debug(TAG, "ServiceReceiver:refreshForZhibo--------------->>>");
        if (DeviceState.playbackEnabled && DeviceState.earBackOn) {
            DeviceState.earBackOn = false;
            stopSelfEarback();
            DeviceState.earBackOn = true;
            startSelfEarback();
        }
    }

    /**
     * The service singleton is fetched and given usbEventListener on every call, so later attach,
     * detach and error events always reach this service. The scan's results arrive through those
     * callbacks, not through a return value.
     */
    public void scanUsbDevices() {
        usbAudioService = UsbAudioService.getInstance(this);
        usbAudioService.setEventListener(usbEventListener);
        deviceModel = 2;
        usbAudioService.setDeviceType(deviceModel);
        String type = "";
        if (1 == deviceModel) {
            type = type + "VL630-";
        } else if (2 == deviceModel) {
            type = type + "VL632-";
        }

        LogUtil.info(TAG, "1->" + type);
        Log.d(TAG, "mUsbAudioService.scanDevices()-------->");
        usbAudioService.scanDevices();
    }


    /**
     * SIDETONE_VOLUME_STATE is sent first; the first sidetone reading is taken volumePollDelayMs
     * later.
     */
    public void startSidetone() {
        sendCommand(UsbAudio2.SIDETONE_VOLUME_STATE);
        sidetoneHandler.postDelayed(sidetoneRunnable, volumePollDelayMs);
    }

    /**
     * Both start-path failures schedule playbackRunnable after 20 ms and return without flipping
     * isPlaying. isPlaying flips only when capture has started or when the stop path runs.
     */
    public final void togglePlayback() {
        if (!audioSupported) {
            return;
        }

        if (!isPlaying) {
            stopRecorder();
            if (!isPlayerReady()) {
                LogUtil.debug(TAG, "player_error_msg");
                playbackHandler.postDelayed(playbackRunnable, 20L);
                return;
            }
            // 注意先后顺序：必须先播放播放器，再播放录音器。
            startPlayer();
            if (!isRecorderReady()) {
                stopRecorder();
                LogUtil.debug(TAG, "recorder_error_msg");
                playbackHandler.postDelayed(playbackRunnable, 20L);
                return;
            }
            startSourceCapture();

        } else {
            stopSourceCapture();
            startPlayer();
            stopRecorder();
        }
        isPlaying = !isPlaying;
    }

    /**
     * When enabling the effect fails, the API is set again from apiType and the call is retried
     * once. Only a success sets isPlaying to true and calls updateApiType.
     */
    public void startAAudioEffect() {
        LogUtil.info(TAG, "Attempting to start");
        boolean success = oboeNativeMethods.setEffectOn(true);
        LogUtil.info(TAG, "success==" + success);
        if (!success) {
            isPlaying = Boolean.valueOf(false);
            oboeNativeMethods.setAPI(apiType);
            success = oboeNativeMethods.setEffectOn(true);
            Log.d(TAG, "success1==" + success);
            if (!success) {
                isPlaying = Boolean.valueOf(false);
                return;
            }
        }
        isPlaying = Boolean.valueOf(true);
        updateApiType(false);
    }

    /**
     * Picks the earback engine by phone: the four listed model strings of one manufacturer use
     * OpenSL ES and the one listed model of another uses the sidetone path. Every other phone uses
     * AAudio through oboe.
     */
    public final void startEarbackForDevice() {
        String brand = DeviceInfoUtil.getManufacturer();
        String model = DeviceInfoUtil.getModel();
        if ("samsung".equals(brand)) {
            if ("SM-N9760".equals(model) || "SM-G9880".equals(model) || "SM-N9700".equals(model) || "SM-G9730".equals(model)) {
                startOpenSlEs();
                return;
            }

        } else if ("vivo".equals(brand)) {
            if ("V1962A".equals(model)) {
                startVivoEarback();
                return;
            }
        } else
            "Xiaomi".equals(brand);

        startAAudio();
    }

    /**
     * Lock, read the audio parameters, configure the source stream when audio is supported, then
     * toggle playback. When audio is not supported, togglePlayback returns at once.
     */
    public void startOpenSlEs() {
        LogUtil.debug(TAG, "startOpenSl_ES--->>>");
        try {
            stateLock.lock();
            initAudioParams();
            if (audioSupported) {
                configureStream(Integer.parseInt(sampleRate), Integer.parseInt(framesPerBuffer), 0L, 0.0f);
            }
            togglePlayback();
        } finally {
            stateLock.unlock();
        }

    }


    /**
     * Does nothing without a source, like the other thin wrappers around audioSource.
     */
    public void startSourceCapture() {
        if (null != audioSource) audioSource.startCapture();

    }

    public final void enableDownlinkConfig() {
        setDownlinkDuplicateConfig(true);
    }

    /**
     * For type 2 the SN's third and fourth characters decide the route, compared without case. For
     * example SN "01AK23" gives "A" and "K", which turns on downlink duplication instead of a
     * device-specific engine. An empty SN goes to startEarbackForDevice.
     */
    public void startSelfEarback() {
        LogUtil.debug(TAG, "自说自听开始--->>>");
        int type = DeviceState.deviceType;
        if (1 == type) {
        } else if (2 == type) {
            if (!TextUtils.isEmpty(DeviceState.sn)) {
                String target2 = DeviceState.sn.substring(2, 3);
                String target3 = DeviceState.sn.substring(3, 4);
                LogUtil.debug(TAG, "target2=" + target2);
                LogUtil.debug(TAG, "target3=" + target3);
                if ("A".equalsIgnoreCase(target2) && "K".equalsIgnoreCase(target3)) {
                    enableDownlinkConfig();
                } else {
                    startEarbackForDevice();
                }

            } else {
                startEarbackForDevice();
            }

        } else if (3 == type) {
        } else if (4 == type) {
            // A type 4 device with the single product ID only logs; any other product ID starts
            // the device-specific engine.
            if (UsbDeviceMode.PRODUCT_ID_SINGLE == DeviceState.productId) {
                LogUtil.debug(TAG, DeviceState.deviceType + "--->>>" + DeviceState.productId);
            } else {
                startEarbackForDevice();
            }

        }
        // Types 1 and 3 do no audio work, yet the flag is still set and the listener still told,
        // as for every type.
        DeviceState.earBackOn = true;
        if (null != listener) listener.onEarBackStarted();
    }

    /**
     * Primes the two device slots with up to one chunk each after a file is loaded. Example with
     * bufferSize 10 and a 25-byte file: chunkCount is 3, this sends 10 bytes to slot 1 and 10 to
     * slot 2, and leaves chunkIndex at 2 for the 5-byte tail.
     */
    public void streamBackgroundFile() {
        int len = fileSize % bufferSize;
        try {
            if (len == 0) {
                if (chunkIndex == chunkCount) {
                    return;
                }
                byte[] datas = new byte[bufferSize];
                musicStream.read(datas, 0, datas.length);
                sendAudioData(1, datas, datas.length);
                chunkIndex++;
                if (chunkIndex == chunkCount) {
                    return;
                }
                byte[] datas2 = new byte[bufferSize];
                musicStream.read(datas2, 0, datas2.length);
                sendAudioData(2, datas2, datas2.length);
                chunkIndex++;
            } else {
                if (chunkIndex == chunkCount) {
                    return;
                }

                // When the file does not divide evenly, the last chunk is only the remainder:
                // fileSize % bufferSize bytes.
                if (chunkIndex == chunkCount - 1) {
                    byte[] datas = new byte[fileSize % bufferSize];
                    musicStream.read(datas, 0, datas.length);
                    sendAudioData(1, datas, datas.length);
                    chunkIndex++;
                    return;
                }

                byte[] datas = new byte[bufferSize];
                musicStream.read(datas, 0, datas.length);
                sendAudioData(1, datas, datas.length);
                chunkIndex++;
                if (chunkIndex == chunkCount) {
                    return;
                }

                if (chunkIndex == chunkCount - 1) {
                    byte[] datas2 = new byte[fileSize % bufferSize];
                    musicStream.read(datas2, 0, datas2.length);
                    sendAudioData(2, datas2, datas2.length);
                    chunkIndex++;
                    return;
                }
                byte[] datas2 = new byte[bufferSize];
                musicStream.read(datas2, 0, datas2.length);
                sendAudioData(2, datas2, datas2.length);
                chunkIndex++;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the next chunk into the slot the device asked for. When every chunk has been sent, the
     * next request instead disables the music, closes the stream and calls finishCallback. Being
     * synchronized, it waits while setBackgroundMusic is loading and priming a new file.
     */
    public synchronized void streamFileToSource(int what) {
        int len = fileSize % bufferSize;
        try {
            if (len == 0) {
                // With a 20-byte file and bufferSize 10, priming sends both chunks, so the first
                // device request already lands here and finishes playback.
                if (chunkIndex == chunkCount) {
                    stopBackgroundMusic();
                    if (musicStream != null) musicStream.close();
                    if (finishCallback != null) {
                        finishCallback.onFinished();
                    }
                    return;
                }
                byte[] datas = new byte[bufferSize];
                musicStream.read(datas, 0, datas.length);
                sendAudioData(what, datas, datas.length);
                chunkIndex++;
            } else {
                if (chunkIndex == chunkCount) {
                    stopBackgroundMusic();
                    if (musicStream != null) musicStream.close();
                    if (finishCallback != null) {
                        finishCallback.onFinished();
                    }
                    return;
                }

                if (chunkIndex == chunkCount - 1) {
                    byte[] datas = new byte[fileSize % bufferSize];
                    musicStream.read(datas, 0, datas.length);
                    sendAudioData(what, datas, datas.length);
                    chunkIndex++;
                    return;
                }

                byte[] datas = new byte[bufferSize];
                musicStream.read(datas, 0, datas.length);
                sendAudioData(what, datas, datas.length);
                chunkIndex++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setFinishCallback(PlaybackCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    // 回调接口
    public interface PlaybackCallback {

        /**
         * Called on the main looper from streamFileToSource whenever a chunk is requested after
         * all chunks have been sent.
         */
        public void onFinished();

    }


    /**
     * fileSize comes from available() on the newly opened stream. If opening the file fails, the
     * old stream, size and counters stay as they were.
     */
    public void loadMusicFile(File pcmFile) {
        try {
            InputStream previous = musicStream;
            musicStream = new FileInputStream(pcmFile);
            fileSize = musicStream.available();
            // 文件流拆分块，每块bufferSize大小
            chunkCount = fileSize % bufferSize == 0 ? fileSize / bufferSize : fileSize / bufferSize + 1;
            chunkIndex = 0;
            // The previous file's stream is closed once the new one is in place.
            if (previous != null) previous.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unmutes the device sidetone, then starts stepping its volume toward
     * DeviceState.sidetoneThreshold.
     */
    public final void startVivoEarback() {
        LogUtil.debug(TAG, "----------->vivo s6");
        setSidetoneMute2(false);
        startSidetone();
    }

    /**
     * Needs the firmware bytes as a non-empty hex string. When the text starts with "25", 16 is
     * passed to oboeNativeMethods.getSampleRate, otherwise 48. The effect is then started with the
     * current apiType.
     */
    public void startAAudio() {
        LogUtil.debug(TAG, "start_AAudio--->>>");
        byte[] bytes = getFwBytes();
        if (bytes == null) {
            return;
        }
        String fwVersion = ByteUtil.toHexString(bytes);
        if (TextUtils.isEmpty(fwVersion)) {
            return;
        }
        oboeNativeMethods.setAPI(apiType);
        oboeNativeMethods.getSampleRate(fwVersion.substring(0, 2).equals("25") ? 16 : 48);
        startAAudioEffect();
    }

    /**
     * volatile so the playback worker in setEffectPlayMusic sees at once when the field is
     * replaced or cleared.
     */
    public volatile AudioTrack effectTrack;

    public void stopEffectMusic() {
        LogUtil.error(TAG, "----------------------------->stopEffectPlayMusic");

        if (effectTrack != null) {
            // stop() is skipped for a stopped track, while release() always runs and clears the
            // field.
            if (effectTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                effectTrack.stop();// 停止播放
            }
            effectTrack.release();// 释放资源
            effectTrack = null;
        }
    }

    /**
     * Turns downlink duplication off on the source, as stopSelfEarback does for type 2 devices
     * whose SN has the "A"/"K" characters.
     */
    public final void disableDownlinkConfig() {
        setDownlinkDuplicateConfig(false);
    }

    /**
     * Mirrors startSelfEarback: the same type and SN tests choose which engine to stop. The flag
     * is cleared and the listener told for every type.
     */
    public void stopSelfEarback() {
        LogUtil.debug(TAG, "自说自听结束--->>>");
        int type = DeviceState.deviceType;
        if (1 == type) {
        } else if (2 == type) {
            if (!TextUtils.isEmpty(DeviceState.sn)) {
                String target2 = DeviceState.sn.substring(2, 3);
                String target3 = DeviceState.sn.substring(3, 4);
                LogUtil.debug(TAG, "target2=" + target2);
                LogUtil.debug(TAG, "target3=" + target3);
                if ("A".equalsIgnoreCase(target2) && "K".equalsIgnoreCase(target3)) {
                    disableDownlinkConfig();
                } else {
                    stopByDevice();
                }

            } else {
                stopByDevice();
            }
        } else if (3 == type) {
        } else if (4 == type) {
            if (UsbDeviceMode.PRODUCT_ID_SINGLE == DeviceState.productId) {
                LogUtil.debug(TAG, DeviceState.deviceType + "--->>>" + DeviceState.productId);
            } else {
                stopByDevice();
            }
        }
        DeviceState.earBackOn = false;
        if (null != listener) listener.onEarBackStopped();
    }

    /**
     * Same phone tests as startEarbackForDevice, so each phone stops the engine it started.
     */
    public final void stopByDevice() {
        String brand = DeviceInfoUtil.getManufacturer();
        String model = DeviceInfoUtil.getModel();
        if ("samsung".equals(brand)) {
            if ("SM-N9760".equals(model) || "SM-G9880".equals(model) || "SM-N9700".equals(model) || "SM-G9730".equals(model)) {
                stopOpenSlEs();
                return;
            }

        } else if ("vivo".equals(brand)) {
            if ("V1962A".equals(model)) {
                stopVivoEarback();
                return;
            }
        } else
            "Xiaomi".equals(brand);

        stopAAudio();
    }

    /**
     * Capture is stopped only if playback was on. Streams are closed and isPlaying cleared only
     * while audioSupported is true, a value set by the last initAudioParams call.
     */
    public void stopOpenSlEs() {
        LogUtil.debug(TAG, "stopOpenSl_ES--->>>");
        try {
            stateLock.lock();

            if (audioSupported) {
                if (isPlaying) {
                    stopSourceCapture();
                }
                closeStreams();
                isPlaying = false;
            }
        } finally {
            stateLock.unlock();
        }

    }

    public void stopSourceCapture() {
        if (null != audioSource) audioSource.stopCapture();

    }

    public final void stopVivoEarback() {
        setSidetoneMute2(true);
    }

    /**
     * Turns the oboe effect off and clears isPlaying without checking whether it was running.
     */
    public void stopAAudio() {
        LogUtil.debug(TAG, "stop_AAudio--->>>");
        Log.d(TAG, "Playing, attempting to stop");
        oboeNativeMethods.setEffectOn(false);
        isPlaying = Boolean.valueOf(false);
        updateApiType(true);
    }

    /**
     * Returns false when there is no source, which sends togglePlayback down its retry path.
     */
    public boolean isRecorderReady() {
        if (null != audioSource) {
            return audioSource.isRecorderReady();
        }
        return false;
    }

    public boolean isPlayerReady() {
        if (null != audioSource) {
            return audioSource.isPlayerReady();
        }
        return false;
    }

    public void stopRecorder() {
        if (null != audioSource) audioSource.stopRecorder();

    }

    public void startPlayer() {
        if (null != audioSource) audioSource.startPlayer();

    }

    public void closeStreams() {
        if (null != audioSource) audioSource.closeStreams();

    }

    /**
     * Plays a PCM file on the phone through a 48000 Hz, mono, 16-bit streaming track. Each call
     * stops and releases any earlier track first, so only one track plays at a time.
     */
    public void setEffectPlayMusic(final String path) {
        stopEffectMusic();
        LogUtil.error(TAG, "----------------------------->setEffectPlayMusic");
        if (effectTrack == null) {
            effectTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
        }
        effectTrack.play();// 启动播放
        // Each call plays on its own single-thread executor, independent of the shared executor,
        // which is shut down once the file has been played.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        // The worker writes only into the track it was started with, and stops once a later call
        // or stopEffectMusic has replaced it.
        final AudioTrack track = effectTrack;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try (FileInputStream fip = new FileInputStream(path)) {
                    // 960 bytes is 480 16-bit mono samples, which is 10 ms of audio at 48000 Hz.
                    byte[] buffer = new byte[960];
                    int readLen = 0;
                    // At end of file the worker simply returns; the track stays in the playing
                    // state until stopEffectMusic or the next call releases it.
                    while (fip.available() > 0 && track == effectTrack) {
                        readLen = fip.read(buffer);
                        if (readLen == AudioTrack.ERROR_INVALID_OPERATION
                                || readLen == AudioTrack.ERROR_BAD_VALUE || readLen == 0
                                || readLen == -1) {
                            continue;
                        }
                        track.write(buffer, 0, readLen);// 播放数据
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        threadPool.shutdown();
    }

    /**
     * Reads the whole file into memory on the shared executor and passes the bytes to the source.
     * When readFileBytes fails it returns null and nothing is sent.
     */
    public void setEffectMusic(final String path) {
        LogUtil.error(TAG, "----------------------------->setEffectMusic(byte[] bytes)");
        if (null != audioSource) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    byte[] bytes = readFileBytes(path);
                    LogUtil.debug(TAG, "SampleRate=" + audioSource.getSampleRate() * 1000);
                    if (bytes != null) audioSource.setEffectMusic(bytes);
                }
            });
        }
    }

    public void setBackgroundMusic(final String path) {
        LogUtil.debug(TAG, "-->setBackgroundMusic(byte[] bytes)");
        if (null != audioSource) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Order: disable the current music, load the new file and reset counters,
                    // prime up to two chunks, then enable. Device messages stream chunks on the
                    // main thread through streamFileToSource, which waits until this is done.
                    synchronized (BaseLocalService.this) {
                        stopBackgroundMusic();
                        loadMusicFile(new File(path));
                        streamBackgroundFile();
                        startBackgroundMusic();
                    }
                }
            });
        }
    }

    /**
     * Sends one extra engine control only for the listed manufacturer and model pairs; every other
     * phone gets nothing.
     */
    public final void applyModelSpecificEffect(String brand, String model) {
        boolean listedModel = false;
        if ("Xiaomi".equals(brand)) {
            listedModel = "M2004J7AC".equals(model);
        } else if ("vivo".equals(brand)) {
            listedModel = "V2001A".equals(model) || "V1921A".equals(model);
        }
        if (listedModel) {
            AudioEngine.getInstance().control(1, "506", "0.35");
        }
    }

    /**
     * Changes apiType only from 0 to 1, and only once aaudioSupported is false; once it is 1 it
     * stays there.
     */
    public void updateApiType(boolean stop) {
        if (apiType == 0) {
            if (!aaudioSupported) {
                apiType = 1;
            }
        }
    }

    /**
     * The native engine is created before it is queried. The result may move apiType to 1, which
     * is then applied through setAPI.
     */
    public final void initOboe() {
        oboeNativeMethods.create();
        aaudioSupported = oboeNativeMethods.isAAudioSupported();
        updateApiType(true);
        oboeNativeMethods.setAPI(apiType);
    }

    /**
     * Client callbacks. onIdle follows startUsbSource, onSpeakerVolumeReady follows the SN step,
     * and onComboStopped comes from stopUsbSource. onError2 carries source errors and
     * onDeviceError carries service errors. All calls are skipped while no listener is set.
     */
    public interface UsbAudioListener {
        public abstract void onDeviceDetached();

        public abstract void onStatusChanged(int status);

        public abstract void onAudioFrameIn(byte[] frame);

        public abstract void onAudioFrameSized(byte[] frame, int frameSize);

        public abstract void onComboStopped();

        public abstract void onError2(int errNo);

        public abstract void onAudioFrameOut(byte[] frame);

        public abstract void onIdle();

        public abstract void onDeviceError(int errNo);

        public abstract void onAudioFrame(byte[] frame);

        public abstract void onSpeakerVolumeReady();

        public abstract void onEarBackStopped();

        public abstract void onEarBackStarted();

    }

    /**
     * Used by the earback paths for type 2 devices whose SN has the "A"/"K" characters; nothing
     * happens without a source.
     */
    public void setDownlinkDuplicateConfig(boolean enabled) {
        if (null != audioSource) {
            LogUtil.debug(TAG, "-->downlinkDuplicateConfig()=" + enabled);
            audioSource.setDownlinkDuplicate(enabled);
        }
    }

    public void enableDuck(boolean enabled) {
        if (null != audioSource) {
            LogUtil.debug(TAG, "-->enableDuck()=" + enabled);
            audioSource.setDuckEnabled(enabled);
        }
    }

    /**
     * Loads the config text for this SN and applies it with control code "3". When the SN's fourth
     * character is "8", the source's Nc is also made active; pitch and reverb are then set as
     * asked.
     */
    public void disableNc(boolean needPitch, boolean needReverb) {
        if (null != audioSource) {
            LogUtil.debug(TAG, "-->disableNc()");
            String nc2Content = readNcConfig();
            String sn = getSn2();
            if (sn.substring(3, 4).equalsIgnoreCase("8")) {
                audioSource.setNcActive(true);
            }
            AudioEngine.getInstance().control(0, "3", nc2Content);
            setPitchEnabled(needPitch);
            setReverbEnabled(needReverb);
        }
    }

    /**
     * Chooses control code "1" when the SN's third character is "A" and its fourth "6" or "8", for
     * example "01A623", and "3" otherwise. It then applies the model tweak, activates Nc and sets
     * pitch and reverb. This method reads DeviceState.sn rather than asking the source.
     */
    public void enableSingleNc(boolean needPitch, boolean needReverb) {
        String manufacturer = DeviceInfoUtil.getManufacturer();
        String model = DeviceInfoUtil.getModel();
        if (null != audioSource) {
            String nc2Content = readNcConfig();
            String target2 = DeviceState.sn.substring(2, 3);
            String target3 = DeviceState.sn.substring(3, 4);
            LogUtil.debug(TAG, "target2=" + target2);
            LogUtil.debug(TAG, "target3=" + target3);
            if ("A".equalsIgnoreCase(target2) && ("6".equalsIgnoreCase(target3) || "8".equalsIgnoreCase(target3))) {
                AudioEngine.getInstance().control(0, "1", nc2Content);
            } else {
                AudioEngine.getInstance().control(0, "3", nc2Content);
            }

            applyModelSpecificEffect(manufacturer, model);
            LogUtil.debug(TAG, "-->enableNc1()");
            audioSource.setNcActive(true);
            setPitchEnabled(needPitch);
            setReverbEnabled(needReverb);
        }
    }

    /**
     * Like enableSingleNc, but always uses control code "0" and ignores the SN.
     */
    public void enableMultiNc(boolean needPitch, boolean needReverb) {
        String manufacturer = DeviceInfoUtil.getManufacturer();
        String model = DeviceInfoUtil.getModel();
        if (null != audioSource) {
            String nc2Content = readNcConfig();
            AudioEngine.getInstance().control(0, "0", nc2Content);
            applyModelSpecificEffect(manufacturer, model);
            LogUtil.debug(TAG, "-->enableNc2()");
            audioSource.setNcActive(true);
            setPitchEnabled(needPitch);
            setReverbEnabled(needReverb);
        }
    }

    /**
     * Does nothing without a source; the setBackgroundMusic worker calls this only after loading
     * and priming the file.
     */
    public void startBackgroundMusic() {
        LogUtil.debug(TAG, "-->enableBackgroundMusic()");
        if (null != audioSource) {
            audioSource.enableBackgroundMusic();
        }
    }

    public void stopBackgroundMusic() {
        LogUtil.debug(TAG, "-->disableBackgroundMusic()");
        if (null != audioSource) {
            audioSource.disableBackgroundMusic();
        }
    }

    /**
     * Re-reads the config and applies it with code "0" plus Nc activation, leaving pitch, reverb
     * and the model tweak untouched.
     */
    public void refreshNc() {
        if (null != audioSource) {
            String nc2Content = readNcConfig();
            AudioEngine.getInstance().control(0, "0", nc2Content);
            audioSource.setNcActive(true);
        }
    }

    /**
     * Picks a config file in external storage from the SN's third and fourth characters. "E" gives
     * config_pm.txt, "A" with "K", "6" or "8" gives config_single255, config_mbest or
     * config_myzenia, and anything else, including an empty SN, gives config_ms.txt. The result is
     * "" when the file is missing or empty, or when it cannot be read or parsed.
     */
    public final String readNcConfig() {
        File file;
        String result = "";
        try {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String sn = getSn2();
            String filePath = null;

            if (!TextUtils.isEmpty(sn)) {
                String target2 = sn.substring(2, 3);
                String target3 = sn.substring(3, 4);
                if ("E".equalsIgnoreCase(target2)) {
                    filePath = rootPath + File.separator + "config_pm.txt";
                } else if ("A".equalsIgnoreCase(target2)) {
                    if ("K".equalsIgnoreCase(target3)) {
                        filePath = rootPath + File.separator + "config_single255.txt";
                    } else if ("6".equalsIgnoreCase(target3)) {
                        filePath = rootPath + File.separator + "config_mbest.txt";
                    } else if ("8".equalsIgnoreCase(target3)) {
                        filePath = rootPath + File.separator + "config_myzenia.txt";
                    } else {
                        filePath = rootPath + File.separator + "config_ms.txt";
                    }
                } else {
                    filePath = rootPath + File.separator + "config_ms.txt";
                }
            } else {
                filePath = rootPath + File.separator + "config_ms.txt";
            }
            LogUtil.info(TAG, " filePath = " + filePath);

            StringBuilder builder = new StringBuilder();
            file = new File(filePath);
            if (!file.exists()) {
                return result;
            }
            FileReader fileReader = new FileReader(filePath);
            BufferedReader reader = new BufferedReader(fileReader);
            String tempString;
            // Non-empty lines are joined with no separator and the whole text is parsed as one
            // JSONObject. Its toString() is returned, so what is sent on is the re-serialised
            // JSON, not the raw file.
            while ((tempString = reader.readLine()) != null) {
                if (tempString.length() > 0)
                    builder.append(tempString);
            }
            reader.close();

            String content = builder.toString();
            if (!TextUtils.isEmpty(content)) {
                return new JSONObject(content).toString();
            }
            LogUtil.debug(TAG, "paramnc2--------->key文件不存在");
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Engine control type 1 with a name-only command; the value is always the empty string.
     */
    public final void setPitchEnabled(boolean needPitch) {
        if (needPitch) {
            AudioEngine.getInstance().control(1, "pitch_on", "");
        } else {
            AudioEngine.getInstance().control(1, "pitch_off", "");
        }
    }

    public final void setReverbEnabled(boolean needReverb) {
        if (needReverb) {
            AudioEngine.getInstance().control(1, "reverb_on", "");
        } else {
            AudioEngine.getInstance().control(1, "reverb_off", "");
        }
    }

    /**
     * Commands are logged and then dropped silently when there is no source, so the volume loops
     * keep polling without effect.
     */
    public void sendCommand(int command) {
        LogUtil.debug(TAG, "-->sendCommand=" + command);
        if (null != audioSource) {
            audioSource.sendCommand(command);
        }
    }

    public void setBackgroundMusicVolume(float frac) {
        LogUtil.debug(TAG, "-->setBackgroundMusicVolume=" + frac);
        if (null != audioSource) {
            audioSource.setBackgroundMusicVolume(frac);
        }
    }

    public void setHumanVoiceFrac(float frac) {
        LogUtil.debug(TAG, "-->setHumanVoiceFrac=" + frac);
        if (null != audioSource) {
            audioSource.setHumanVoiceFrac(frac);
        }
    }

    /**
     * Sets the phone's own STREAM_MUSIC volume, not the device's, and works without a source. The
     * value is truncated: with a maximum of 15 and frac 0.5 the level becomes 7.
     */
    public void setLocalBgmVolume(float frac) {
        LogUtil.debug(TAG, "-->setBackgroundMusicVolume_ohter=" + frac);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogUtil.debug(TAG, "max=" + max);
        LogUtil.debug(TAG, "current=" + currVolume);
        LogUtil.debug(TAG, "backgroundvulume=" + currVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (frac * max), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void setFinalVoiceFrac(float frac) {
        LogUtil.debug(TAG, "-->setFinalVoiceFrac=" + frac);
        if (null != audioSource) {
            audioSource.setFinalVoiceFrac(frac);
        }
    }

    public int setSidetoneMute2(boolean mute) {

        LogUtil.debug(TAG, "-->setSidetoneMute()");
        if (null != audioSource) {
            // Nothing is sent without a source, and the result is always 0.
            sendCommand(mute ? UsbAudio2.SIDETONE_MUTE_ENABLE : UsbAudio2.SIDETONE_MUTE_DISABLE);
        }

        return 0;
    }

    /**
     * Only a "22" prefix with a non-negative first byte chooses startMicVolumeSettingFw (mode 2).
     * Every other prefix, including "20", "03", "21" and "23", ends in startMicVolumeTrackingFw
     * (mode 1). DeviceState.fwVersion is only logged; the bytes are read from the source again.
     */
    public void startEarbackByFirmware(int targetVolume) {
        LogUtil.debug(TAG, " FenriniaConfig.FwVersion=" + DeviceState.fwVersion);
        byte[] bytes = getFwBytes();
        if (bytes == null) {
            return;
        }
        String fwVersion = ByteUtil.toHexString(bytes);
        if (TextUtils.isEmpty(fwVersion)) {
            return;
        }

        byte firstByte = bytes[0];

        switch (fwVersion.substring(0, 2)) {
            case "20":
            case "03":
                LogUtil.debug("fwVersion", "------------------0X20");
                break;
            case "21":
            case "23":
                LogUtil.debug("fwVersion", "------------------0X21 || 0X23");
                break;
            case "22":
                LogUtil.debug("fwVersion", "------------------0X22");
                if (firstByte >= 0) {
                    startMicVolumeSettingFw(targetVolume);
                    return;
                }
                break;
        }
        startMicVolumeTrackingFw(targetVolume);
    }

    /**
     * Sends MIC_VOLUME_STATE, then makes the first volume check volumePollDelayMs later.
     */
    public final void startMicVolumeTrackingFw(int targetVolume) {
        micMode = 1;
        micTargetVolume = targetVolume;
        sendCommand(UsbAudio2.MIC_VOLUME_STATE);
        micHandler.postDelayed(micRunnable, volumePollDelayMs);
    }

    /**
     * Same start sequence as startMicVolumeTrackingFw, but in mode 2, so each check sends
     * MIC_SET_VOLUME followed by the target value.
     */
    public final void startMicVolumeSettingFw(int targetVolume) {
        micMode = 2;
        micTargetVolume = targetVolume;
        sendCommand(UsbAudio2.MIC_VOLUME_STATE);
        micHandler.postDelayed(micRunnable, volumePollDelayMs);
    }


    /**
     * Every forwarding path reads this field at call time; null drops events without error.
     */
    public void setUsbAudioListener(UsbAudioListener listener) {
        this.listener = listener;
    }

    public void sendAudioData(int slot, byte[] bytes, int len) {
        if (null != audioSource) {
            audioSource.sendAudioData(slot, bytes, len);
        }
    }

    /**
     * Passes the four values straight to the source; without a source the call is ignored.
     */
    public void configureStream(int channelCount, int sampleRate, long delayMs, float topDb) {
        if (null != audioSource) {
            audioSource.configureStream(channelCount, sampleRate, delayMs, topDb);
        }
    }

    /**
     * Runs on the thread started by initRunnable. startUsbSource also runs here, while the SN loop
     * is posted to snHandler so that it runs on the main looper. A source that fails to open is
     * left in place and only logged.
     */
    public void initializeUsb() {
        Log.e(TAG, "usbinitialize()->");
        if (null != audioSource) {
            long start = System.currentTimeMillis();
            LogUtil.debug(TAG, Thread.currentThread().getName() + "start=" + start);
            audioSource.open();
            long end = System.currentTimeMillis();
            LogUtil.debug(TAG, Thread.currentThread().getName() + "end=" + end);
            LogUtil.debug(TAG, Thread.currentThread().getName() + "delta:" + (end - start));
            LogUtil.debug(TAG, "mAudioSource.mIsOpened()=" + audioSource.isOpened());
            if (audioSource.isOpened()) {
                AudioPlayBack.setBaseLocalServiceICallBackListener(listener);
                String type = "";
                if (1 == deviceModel) {
                    type = type + "VL630-";
                } else if (2 == deviceModel) {
                    type = type + "VL632-";
                }
                LogUtil.info(TAG, "2->" + type);
                LogUtil.debug(TAG, "initialize完成=>");
                startUsbSource();
                snHandler.post(snRunnable);
            } else {
                LogUtil.debug(TAG, "mIsOpened=false");
            }
        } else {
            LogUtil.debug(TAG, "mAudioSource=null");
        }
    }

    /**
     * Closes and clears only a source that is open; an unopened source stays in the field until
     * errorRunnable or onDestroy destroys it.
     */
    public void destroyUsbSource() {
        LogUtil.debug(TAG, "usbdestroy()->");
        if (null != audioSource) {
            if (audioSource.isOpened()) {
                audioSource.close();
                audioSource = null;
                return;
            }
            LogUtil.debug(TAG, "mAudioSource is not opened->");
        } else {
            LogUtil.debug(TAG, "mAudioSource is null->");
        }
    }

    public void stopUsbSource() {
        LogUtil.debug(TAG, "usbstop()================================->");
        if (null != audioSource) {
            audioSource.stop();
            // The combo check must come before the IDs are zeroed below; on combo devices earback
            // is stopped and the listener told first.
            boolean combo = UsbDeviceMode.isComboDevice(UsbDeviceMode.currentVendorId,
                    UsbDeviceMode.currentProductId);
            if (combo) {
                LogUtil.error(TAG, "isComboMode--");
                DeviceState.earBackOn = false;
                stopSelfEarback();
                if (null != listener) listener.onComboStopped();
            } else {
                LogUtil.debug(TAG, "isSingle--");
            }
            // After any stop, the firmware version, SN and all vendor, product and type IDs are
            // reset to null or 0, so combo and single checks fail until the next start.
            DeviceState.fwVersion = null;
            DeviceState.sn = null;
            DeviceState.vendorId = 0;
            DeviceState.productId = 0;
            UsbDeviceMode.currentProductId = 0;
            UsbDeviceMode.currentVendorId = 0;
            UsbDeviceMode.currentDeviceType = 0;
        } else {
            LogUtil.debug(TAG, "mAudioSource is null->");
        }
    }

    public void startUsbSource() {

        LogUtil.debug(TAG, "usbstart()================================->");
        if (null != audioSource) {
            // prepare runs first so that the version queries that follow read a prepared source.
            // The IDs copied into DeviceState are the ones UsbDeviceMode holds at this moment.
            audioSource.prepare();
            DeviceState.driverVersion = getDriverVersion();
            DeviceState.driverGitVersion = getDriverGitVersion2();
            DeviceState.ncVersion = getNcVersion2();
            DeviceState.fwVersion = "" + checkFwVersion2();
            getDriverName();
            checkDriverVersion2();
            DeviceState.vendorId = UsbDeviceMode.currentVendorId;
            DeviceState.productId = UsbDeviceMode.currentProductId;
            if (null != listener) listener.onIdle();

            boolean combo = UsbDeviceMode.isComboDevice(UsbDeviceMode.currentVendorId,
                    UsbDeviceMode.currentProductId);
            if (combo) {
                startSpeedupEar2Speaker();
            }
        }
    }

    public final void afterSpeakerVolume() {
        LogUtil.debug(TAG, "afterSpeakerVolume----------->");
    }

    /**
     * Combo devices with fwFlag 2 start mic tuning with a target of 20; fwFlag 1 and other values
     * do nothing. The listener is told onSpeakerVolumeReady whether or not the device is combo.
     */
    public final void onFinalConfig() {
        LogUtil.debug(TAG, "final-->MyApp.Sn=" + DeviceState.sn);

        if (UsbDeviceMode.isComboDevice(UsbDeviceMode.currentVendorId,
                UsbDeviceMode.currentProductId)) {

            int fwFlag = DeviceState.fwFlag;
            if (1 == fwFlag) {
            } else if (2 == fwFlag) startEarbackByFirmware(20);
        }
        if (null != listener) listener.onSpeakerVolumeReady();
    }

    /**
     * Speedup stays on unless ModelUtil reports the special firmware and the phone model is one of
     * the listed names; it is called when the mic loop ends and when a combo source starts.
     */
    public final void startSpeedupEar2Speaker() {
        boolean enable = true;
        if (ModelUtil.isSpecialFirmware()) {
            String model = DeviceInfoUtil.getModel();
            enable = !("M2003J15SC".equals(model) || "Mi10".equals(model) || "MI8ExplorerEdition".equals(model) || "RedmiK20Pro".equals(model) || "RedmiNote7Pro".equals(model));
        }
        setSpeedupEar2Speaker(enable);
    }

    public void setSpeedupEar2Speaker(boolean enable) {
        if (null != audioSource) {
            LogUtil.debug(TAG, "enableSpeedupEar2Speaker->" + enable);
            audioSource.setSpeedupEar2Speaker(enable);
        }

    }

    public void setNcEnabled(boolean enabled) {
        if (null != audioSource) {
            audioSource.setNcEnabled(enabled);
        }
    }

    public void setStreamEnabled(boolean enabled) {
        if (null != audioSource) {
            audioSource.setStreamEnabled(enabled);
        }
    }

    // Hardware key presses reach the listener only while the device's key polling is on.
    public void goRequestCtrl(boolean enable) {
        if (null != audioSource) {
            audioSource.setKeyPollingEnabled(enable);
        }
    }

    // While enabled, the phone's own playback (loopback) is the background music.
    public void setExternalMusic(boolean enable) {
        if (null != audioSource) {
            audioSource.setLoopbackAsBackgroundMusic(enable);
        }
    }

    /**
     * Both the source check and the engine command are needed; without a source no engine command
     * is sent.
     */
    public void setSoundTouchEnabled(boolean enable) {
        LogUtil.debug(TAG, "-->enableTransform(boolean enable)");
        if (null != audioSource) {
            if (enable) {
                AudioEngine.getInstance().control(1, "soundtouch_on", "");
            } else {
                AudioEngine.getInstance().control(1, "soundtouch_off", "");
            }
        }
    }

    /**
     * Listens only for the custom permission action that permissionReceiver checks.
     */
    public final void registerPermissionReceiver() {
        IntentFilter pf = new IntentFilter();
        pf.addAction("ai.fenrinia.usb.device.USB_PERMISSION");
        registerReceiver(permissionReceiver, pf);
    }

    public final void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();

        // Attach events are received only for device types 1, 2, 3 and 5; detach events are
        // received for every type.
        switch (DeviceState.deviceType) {
            case 1:
            case 2:
            case 3:
            case 5:
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                break;
        }
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(sysReceiver, filter);

    }

    /**
     * Reads the whole file in 1000-byte blocks into memory and returns null on any exception.
     */
    public byte[] readFileBytes(String path) {
        File file = new File(path);
        ByteArrayOutputStream baos = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int nRead = 0;
            while ((nRead = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, nRead);
            }
            fis.close();
            byte[] serializedBytes = baos.toByteArray();
            baos.close();
            return serializedBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Without a source this returns 0, which startUsbSource ignores.
     */
    public int checkDriverVersion2() {
        LogUtil.debug(TAG, "-->checkDriverVersion()");
        if (null != audioSource) {
            return audioSource.checkDriverVersion();
        }
        return 0;
    }

    /**
     * startUsbSource stores the result as a decimal string in DeviceState.fwVersion; 0 means there
     * was no source.
     */
    public int checkFwVersion2() {
        LogUtil.debug(TAG, "-->checkFwVersion()");
        if (null != audioSource) {
            return audioSource.checkFwVersion();
        }
        return 0;
    }

    /**
     * null without a source, which makes startAAudio and startEarbackByFirmware return early.
     */
    public byte[] getFwBytes() {
        LogUtil.debug(TAG, "-->checkFwVersionForBytes()");
        if (null != audioSource) {
            return audioSource.getFwBytes();
        }
        return null;
    }

    public String getDriverName() {
        if (null != audioSource) {
            return audioSource.getDriverName();
        }
        return "";
    }

    public String getDriverVersion() {
        if (null != audioSource) {
            return audioSource.getDriverVersion();
        }
        return "";
    }

    public String getDriverGitVersion2() {
        LogUtil.debug(TAG, "-->getDriverGitVersion()");
        if (null != audioSource) {
            return audioSource.getDriverGitVersion();
        }
        return "";
    }

    public long getNcVersion2() {
        LogUtil.debug(TAG, "-->getNcVersion()");
        if (null != audioSource) {
            return audioSource.getNcVersion();
        }
        return 0L;
    }

    /**
     * Returns "" without a source, which readNcConfig maps to config_ms.txt.
     */
    public String getSn2() {
        LogUtil.debug(TAG, "-->getSn()");
        if (null != audioSource) {
            return audioSource.getSn2();
        }
        return "";
    }


    /**
     * Returns 0 without a source, a reading that speakerRunnable counts toward its limit of three.
     */
    public int getSpeakerVolume() {
        LogUtil.debug(TAG, "-->getSpeakerVolumeNoHid");
        if (null != audioSource) {
            return audioSource.getSpeakerVolume();
        }
        return 0;
    }

    public int getSidetoneVolume() {
        LogUtil.debug(TAG, "-->getSidetoneVolumeNoHid");
        if (null != audioSource) {
            return audioSource.getSidetoneVolume();
        }
        return 0;
    }

    public int getMicVolume() {
        LogUtil.debug(TAG, "-->getMicVolumeNoHid");
        if (null != audioSource) {
            return audioSource.getMicVolume();
        }
        return 0;
    }

}
