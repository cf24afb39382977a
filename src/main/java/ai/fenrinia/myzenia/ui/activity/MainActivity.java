/*
 * Main screen for a USB audio device. It shows whether the device is connected, lets the user
 * toggle three audio features whose on/off state is kept in ConfigStore, and opens the app's other
 * screens. onCreate builds the views, registers the device broadcast receiver, starts an update
 * check, and starts and binds LocalService. After that, device broadcasts and the service
 * connection update the switches from the shared static DeviceState. Each onResume registers the
 * floating-menu receiver and may hand control to InitDataActivity when local data has not been set
 * up yet. Screen on and off events take and release a wake lock.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.common.base.ui.activity.ActivityTracker;
import app.core.common.util.AppInfo;
import app.file.ConfigStore;
import app.file.LogUtil;
import lib.base.common.util.ScreenManager;
import app.file.ToastUtil;
import lib.base.device.util.AesCipher;
import lib.base.device.util.DeviceConfig;
import lib.base.device.util.DeviceSdk;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.net.OkGoUpdateHttpUtil;
import ai.fenrinia.myzenia.receiver.ScreenReceiverUtil;
import ai.fenrinia.myzenia.service.FloatService;
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.myzenia.service.PlayerMusicService;
import ai.fenrinia.myzenia.utils.PermissionUtil;
import ai.fenrinia.usb.service.BaseLocalService;
import sdk.audio.usb.util.AudioEngine;
import sdk.audio.usb.util.DeviceInfoUtil;
import sdk.audio.usb.util.DeviceState;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Signal;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Handles the five navigation tiles through its own onClick(View). The three feature switches have
 * their own anonymous listeners.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "MainActivity";

    /**
     * Assigned to this in onCreate before initViews runs. Every ConfigStore call, resource lookup
     * and dialog in the class uses it, so it must be set before any of them.
     */
    public Context mContext;
    public LinearLayout llProductAbout;
    public LinearLayout llSetting;
    public LinearLayout llImportBgm;
    public LinearLayout llVoiceChange;
    public LinearLayout llImportEffect;
    /**
     * Built again on each showDeviceDialog call, so this field always points at the most recent
     * dialog.
     */
    public Dialog deviceDialog;
    public Dialog earBackTipsDialog;
    /**
     * Built once by initUpdateDialog during initViews. Its confirm button opens the app store
     * through openAppStore.
     */
    public Dialog updateDialog;
    /**
     * Non-null only while deviceReceiver is registered (from initViews until onDestroy or
     * releaseReceivers). The null checks keep the receiver from being unregistered twice.
     */
    public LocalBroadcastManager deviceBroadcastManager;
    /**
     * Non-null only between onResume and onPause, while floatingMenuReceiver is registered.
     */
    public LocalBroadcastManager menuBroadcastManager;
    /**
     * True from onServiceConnected until unbindLocalService or onServiceDisconnected. It gates
     * startSelfHear and the connection-state image in deviceReceiver.
     */
    public boolean serviceBound;
    /**
     * Set only in onServiceConnected, so it stays null until the asynchronous bind completes.
     * handleUsbIntent checks for null before using it.
     */
    public LocalService localService;

    /**
     * Each feature has a button, whose background image shows on or off, and an indicator view,
     * whose background shows the matching tips drawable.
     */
    public Button ncSwitch;
    public View ncIndicator;
    public Button earBackSwitch;
    public View earBackIndicator;
    public Button duckSwitch;
    public View duckIndicator;
    /**
     * Toggled together: tvText1 and tvText2 become visible and tvText3 and tvText4 are hidden once
     * the device shows as connected.
     */
    public TextView tvText1;
    public TextView tvText2;
    public TextView tvText3;
    public TextView tvText4;
    public PowerManager powerManager;
    /**
     * Starts as the proximity-screen-off lock created in onCreate. After releaseWakeLock sets it
     * to null, acquireWakeLock replaces it with a partial wake lock.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Copied from config_myzenia_init_data on every onResume. onRequestPermissionsResult reads it
     * to skip the data hand-off once initialization has already run.
     */
    public boolean dataInitialized;
    /**
     * Refreshed from PermissionUtil on every onResume. The background-music, voice-changing and
     * sound-effect tiles check it before opening their screens.
     */
    public boolean permissionsGranted;
    public ScreenReceiverUtil screenReceiverUtil;
    public ScreenManager screenManager;

    /**
     * Passes screen events on to ScreenManager and pairs them with the wake lock: screen on takes
     * the lock, screen off releases it.
     */
    public ScreenReceiverUtil.ScreenStateListener screenStateListener = new ScreenReceiverUtil.ScreenStateListener() {

        @Override
        public void onScreenOn() {//唤醒
            screenManager.onScreenOn();
            acquireWakeLock();
        }

        @Override
        public void onUserPresent() {
        }

        @Override
        public void onScreenOff() {//锁屏
            screenManager.onScreenOff();
            releaseWakeLock();
        }
    };
    /**
     * While this screen is resumed, answers a floating menu's "showing" broadcast by sending the
     * hide action back on the same local broadcast manager.
     */
    public final BroadcastReceiver floatingMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // -1 stands for an action that did not match, and nothing is done for it. Only the
            // showing action maps to 0.
            int i = -1;
            switch (action) {
                case "ai.fenrinia.myzenia.action_floating_menu_showing":
                    i = 0;
                    break;
            }
            if (i == 0) {
                Intent hideIntent = new Intent("ai.fenrinia.myzenia.action_hide_floatring_menu");
                menuBroadcastManager.sendBroadcast(hideIntent);
            }
        }
    };
    /**
     * Reacts to device lifecycle broadcasts by updating the static DeviceState and the switch
     * visuals, and stops services or the whole app depending on the event.
     */
    public final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action string is first mapped to a code and then handled in a second switch. For
            // example, device_close becomes 1 and accessory_close becomes 2, so the numbers do not
            // follow the order of the cases.
            int i = -1;
            switch (action) {
                case "com.notification.myzenia.action_device_open":
                    i = 0;
                    break;
                case "com.notification.myzenia.action_accessory_close":
                    i = 2;
                    break;
                case "com.notification.myzenia.action_device_disconn":
                    i = 3;
                    break;
                case "com.notification.myzenia.action_device_close":
                    i = 1;
                    break;
            }
            switch (i) {
                case 0:
                    LogUtil.d(TAG, "com.notification.myzenia.action_device_open");
                    // DeviceState.connected is the flag the switch listeners, onRestart and
                    // onServiceConnected check before touching the audio features.
                    DeviceState.connected = true;
                    // Only a supported vendor and product id makes the switches clickable and
                    // restores their saved state. An unsupported device is still marked connected,
                    // but its switches stay as they were.
                    if (DeviceConfig.isSupported(DeviceState.vendorId, DeviceState.productId)) {
                        ncSwitch.setClickable(true);
                        duckSwitch.setClickable(true);
                        earBackSwitch.setClickable(true);
                        initCurrentStatus();
                    }
                    ImageView imageView = findViewById(R.id.img_connection_state);
                    // The connection image depends on the service binding as well as the device. A
                    // device that opens before the bind completes is shown with the dark disabled
                    // image.
                    if (serviceBound){
                        imageView.setBackground(getDrawable(R.drawable.shape_round_bright));//设置背景
                        imageView.setImageResource(R.mipmap.img_device_connect);
                        tvText1.setVisibility(View.VISIBLE);
                        tvText2.setVisibility(View.VISIBLE);
                        tvText3.setVisibility(View.GONE);
                        tvText4.setVisibility(View.GONE);
                    }else{
                        imageView.setBackground(getDrawable(R.drawable.shape_round_dark));//设置背景
                        imageView.setImageResource(R.mipmap.img_device_disable);
                    }
                    break;
                // Device close resets the switch visuals, clears the device name and stops
                // FloatService, but leaves the app running.
                case 1:
                    LogUtil.d(TAG, "com.notification.myzenia.action_device_close");
                    DeviceState.connected = false;
                    // setSwitchesState(false) changes only the backgrounds. The saved config flags
                    // are untouched, so a later initCurrentStatus restores the previous on/off
                    // choices.
                    setSwitchesState(false);
                    DeviceState.deviceName = null;
                    stopService(new Intent(mContext, FloatService.class));
                    break;
                // Accessory close resets state like device close but does not stop FloatService.
                case 2:
                    LogUtil.d(TAG, "com.notification.myzenia.action_device_close");
                    DeviceState.connected = false;
                    DeviceState.deviceName = null;
                    setSwitchesState(false);
                    break;
                // Disconnect does everything device close does, then calls shutdown, which stops
                // all services and exits the app after a one-second pause.
                case 3:
                    LogUtil.d(TAG, "com.notification.myzenia.action_device_disconn");
                    DeviceState.connected = false;
                    DeviceState.deviceName = null;
                    setSwitchesState(false);
                    stopService(new Intent(mContext, FloatService.class));
                    shutdown();
                    break;
            }
        }
    };

    /**
     * Receives the LocalService instance once bindLocalService's asynchronous bind completes.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is cast to BaseLocalService.LocalBinder and its service to LocalService.
            // Any other binder type would throw ClassCastException here.
            BaseLocalService.LocalBinder binder = (BaseLocalService.LocalBinder) iBinder;
            localService = (LocalService) binder.getService();
            serviceBound = true;
            LogUtil.d(TAG, "onServiceConnected");
            // If the device connected before binding finished, the saved switch states are shown
            // now.
            if(DeviceState.connected){
                initCurrentStatus();
            }
            // The launch intent is processed only at this point because handleUsbIntent does
            // nothing while localService is null. This is how a USB-attach launch reaches
            // scanUsbDevices.
            handleUsbIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. localService keeps its old reference after an unexpected
            // disconnect.
            serviceBound = false;
            LogUtil.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Requested with request code 203, which onRequestPermissionsResult handles for ear-back.
     */
    public String[] recordAudioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};

    public final void stopPlayerMusicService() {
        stopService(new Intent(this, PlayerMusicService.class));
    }

    /**
     * The flag is cleared before unbinding, so calling this from both releaseReceivers and
     * onDestroy unbinds only once.
     */
    public final void unbindLocalService() {
        LogUtil.d(TAG, "unbindService(connection)");
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * Reference counting is turned off before release, so a single release frees the lock even if
     * acquire ran several times after repeated screen-on events. Setting the field to null makes
     * the next acquire create a new lock.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The first call after onCreate reuses the proximity lock. Calls after a release create a
     * partial wake lock instead.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ai.fenrinia.myzenia:LocalService");
        }
        wakeLock.acquire();
    }

    /**
     * Only the three button images follow enabled. The indicators are always set to off, even when
     * enabled is true.
     */
    public final void setSwitchesState(boolean enabled) {
        if (enabled) {
            ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_on));
            duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_on));
            earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_on));
        } else {
            ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_off));
            duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_off));
            earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_off));
        }
        ncIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
        earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
        duckIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
    }

    /**
     * Walks every running service reported by ActivityManager.getRunningServices and compares
     * fully qualified class names. Returns false when no entry matches.
     */
    public final boolean isServiceRunning(String className) {
        Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (className.equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the intent carries a UsbDevice and the service is bound. It then asks the
     * service to rescan USB devices and, if config_app_ishide is set (default true), moves the
     * task to the background.
     */
    public final void handleUsbIntent(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        LogUtil.d(TAG, "device=" + device);
        if ((device != null) && (localService != null)) {
            localService.scanUsbDevices();
            if (ConfigStore.getBoolean(mContext, "config_app_ishide", true)) {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates LocalService if it is not already running. The result arrives later
     * in serviceConnection.onServiceConnected.
     */
    public final void bindLocalService() {
        bindService(new Intent(this, LocalService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Without RECORD_AUDIO this only requests the permission. The grant comes back through
     * onRequestPermissionsResult case 203, which calls this method again so the check passes. If
     * the service is not bound, ear-back is not started.
     */
    public void startSelfHear() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, recordAudioPermissions, 203);
        } else {
            if (serviceBound) {
                LogUtil.d(TAG, "startSelfHear()");
                localService.startSelfEarback();
            }
        }
    }

    /**
     * Checks for an update against the host stored in config_server_host, falling back to a
     * default when none is saved. Both a request exception and a no-new-version reply fall through
     * to checkUpdateFromBackup.
     */
    public final void checkUpdate() {
        UpdateAppManager.Builder updateBuilder = new UpdateAppManager.Builder();
        {
            updateBuilder.setActivity(this)//上下文
                    .setHttpManager(new OkGoUpdateHttpUtil())
                    .setUpdateUrl("http://" + ConfigStore.getString(this, "config_server_host", "203.0.113.10") + "/app/get_new_os")
                    .handleException(new ExceptionHandler() {
                        @Override
                        public void onException(Exception e) {
                            e.printStackTrace();
                            // A network or library exception on the primary host moves the check
                            // to the backup address.
                            checkUpdateFromBackup();
                        }
                    })
                    .setPost(false)
                    .setTopPic(R.mipmap.lib_update_app_top_bg)
                    .setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
                        @Override
                        public void onUpdateNotifyDialogCancel(UpdateAppBean result) {
                        }
                    });
        }
        updateBuilder.build()
                .checkNewApp(new UpdateCallback() {
                    @Override
                    public UpdateAppBean parseJson(String json) {
                        // When code is not 200 or the JSON does not parse, this empty bean is
                        // returned unchanged.
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        try {
                            JSONObject jobj = new JSONObject(json);
                            int code = jobj.getInt("code");
                            // The value is discarded, but getString still throws JSONException
                            // when msg is missing, which ends parsing with an empty bean.
                            jobj.getString("msg");
                            if(200==code){
                                // The data field holds an AES-encrypted string, which is decrypted
                                // into the JSON object holding the version details.
                                String data = jobj.getString("data");
                                AesCipher cipher = new AesCipher("YOUR_16_CHAR_KEY","YOUR_16_CHAR_KEY");
                                String decrypted = cipher.decrypt(data, "YOUR_16_CHAR_KEY");
                                JSONObject dataJb = new JSONObject(decrypted);
                                int mUpdateAppVersion;
                                String mUpdateAppName = "";
                                String mUpdate= "";
                                String mApkDownUrl= "";
                                String mUpdateAppMd5= "";
                                String mUpdateAppLog= "";
                                int mUpdateAppFlag=0;
                                int mInstalledVersionCode = AppInfo.getVersionCode(MainActivity.this);
                                // A missing versionCode counts as 0, so the comparison below gives
                                // "No" whenever the installed version code is positive.
                                if (dataJb.has("versionCode")){
                                    mUpdateAppVersion = dataJb.getInt("versionCode");
                                }else{
                                    mUpdateAppVersion = 0;
                                }
                                if (dataJb.has("versionName")){
                                    mUpdateAppName = dataJb.getString("versionName");
                                }
                                if (dataJb.has("downUrl")){
                                    mApkDownUrl = dataJb.getString("downUrl");
                                }
                                if (dataJb.has("md5")){
                                    mUpdateAppMd5 = dataJb.getString("md5");
                                }
                                if (dataJb.has("updateLog")){
                                    mUpdateAppLog = dataJb.getString("updateLog");
                                }
                                if (dataJb.has("isForceUpdate")){
                                    mUpdateAppFlag = dataJb.getInt("isForceUpdate");
                                }
                                // The update flag is a string. For example, server versionCode 12
                                // against installed 11 gives "Yes", and 11 against 11 gives "No".
                                if (mUpdateAppVersion > mInstalledVersionCode) {
                                    mUpdate = "Yes";
                                }else{
                                    mUpdate = "No";
                                }
                                boolean mForceUpdateFlag=false;//是否强制更新
                                // Only the value 1 forces the update. 0, 2 or any other number
                                // leaves mForceUpdateFlag false.
                                if(mUpdateAppFlag!=0){
                                    if(1==mUpdateAppFlag){
                                        mForceUpdateFlag = true;
                                    }
                                }
                                updateAppBean.setUpdate(mUpdate).setNewVersion(mUpdateAppName).setApkFileUrl(mApkDownUrl)
                                        .setUpdateLog(mUpdateAppLog).setConstraint(mForceUpdateFlag)
                                        .setNewMd5(mUpdateAppMd5);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return updateAppBean;
                    }
                    @Override
                    public void noNewApp(String msg) {
                        // The primary host reported no new version, so the backup address is also
                        // asked.
                        checkUpdateFromBackup();
                    }
                    @Override
                    public void onBefore() {
                    }
                    @Override
                    public void onAfter() {
                    }
                    @Override
                    public void hasNewApp(UpdateAppBean result, UpdateAppManager manager) {
                        // Shows the library's own update dialog for the parsed bean.
                        manager.showDialogFragment();
                    }
                });
    }

    /**
     * Same request and parsing as checkUpdate but against a fixed address. Errors and
     * no-new-version replies end here, with only a stack trace or nothing at all.
     */
    public final void checkUpdateFromBackup() {
        UpdateAppManager.Builder updateBuilder = new UpdateAppManager.Builder();
        {
            updateBuilder.setActivity(this)//上下文
                    .setHttpManager(new OkGoUpdateHttpUtil())
                    .setUpdateUrl("http://update.example/app/get_new_os")
                    .handleException(new ExceptionHandler() {
                        @Override
                        public void onException(Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .setPost(false)
                    .setTopPic(R.mipmap.lib_update_app_top_bg)
                    .setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
                        @Override
                        public void onUpdateNotifyDialogCancel(UpdateAppBean result) {
                        }
                    });
        }
        updateBuilder.build()
                .checkNewApp(new UpdateCallback() {
                    @Override
                    public UpdateAppBean parseJson(String json) {
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        try {
                            JSONObject jobj = new JSONObject(json);
                            int code = jobj.getInt("code");
                            // Kept here so a non-200 reply can be shown to the user as a toast.
                            String msg = jobj.getString("msg");
                            if(200==code){
                                String data = jobj.getString("data");
                                AesCipher cipher = new AesCipher("YOUR_16_CHAR_KEY","YOUR_16_CHAR_KEY");
                                String decrypted = cipher.decrypt(data, "YOUR_16_CHAR_KEY");
                                JSONObject dataJb = new JSONObject(decrypted);
                                int mUpdateAppVersion;
                                String mUpdateAppName = "";
                                String mUpdate= "";
                                String mApkDownUrl= "";
                                String mUpdateAppMd5= "";
                                String mUpdateAppLog= "";
                                int mUpdateAppFlag=0;
                                int mInstalledVersionCode = AppInfo.getVersionCode(MainActivity.this);
                                if (dataJb.has("versionCode")){
                                    mUpdateAppVersion = dataJb.getInt("versionCode");
                                }else{
                                    mUpdateAppVersion = 0;
                                }
                                if (dataJb.has("versionName")){
                                    mUpdateAppName = dataJb.getString("versionName");
                                }
                                if (dataJb.has("downUrl")){
                                    mApkDownUrl = dataJb.getString("downUrl");
                                }
                                if (dataJb.has("md5")){
                                    mUpdateAppMd5 = dataJb.getString("md5");
                                }
                                if (dataJb.has("updateLog")){
                                    mUpdateAppLog = dataJb.getString("updateLog");
                                }
                                if (dataJb.has("isForceUpdate")){
                                    mUpdateAppFlag = dataJb.getInt("isForceUpdate");
                                }
                                if (mUpdateAppVersion > mInstalledVersionCode) {
                                    mUpdate = "Yes";
                                }else{
                                    mUpdate = "No";
                                }
                                boolean mForceUpdateFlag=false;//是否强制更新
                                if(mUpdateAppFlag!=0){
                                    if(1==mUpdateAppFlag){
                                        mForceUpdateFlag = true;
                                    }
                                }
                                updateAppBean.setUpdate(mUpdate).setNewVersion(mUpdateAppName).setApkFileUrl(mApkDownUrl)
                                        .setUpdateLog(mUpdateAppLog).setConstraint(mForceUpdateFlag)
                                        .setNewMd5(mUpdateAppMd5);
                            }else{
                                // Only the backup check reports the server's message. The primary
                                // check drops it and falls through.
                                ToastUtil.show(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return updateAppBean;
                    }
                    @Override
                    public void noNewApp(String msg) {
                    }
                    @Override
                    public void onBefore() {
                    }
                    @Override
                    public void onAfter() {
                    }
                    @Override
                    public void hasNewApp(UpdateAppBean result, UpdateAppManager manager) {
                        manager.showDialogFragment();
                    }
                });
    }

    /**
     * Runs before handing off to InitDataActivity and finishing. Setting each field to null makes
     * the matching checks in onPause and onDestroy skip work that is already done.
     */
    public final void releaseReceivers() {
        if (deviceBroadcastManager != null) {
            deviceBroadcastManager.unregisterReceiver(deviceReceiver);
            deviceBroadcastManager = null;
        }
        if (menuBroadcastManager != null) {
            menuBroadcastManager.unregisterReceiver(floatingMenuReceiver);
            menuBroadcastManager = null;
        }
        if (screenReceiverUtil != null) {
            screenReceiverUtil.stopScreenStateListener();
            screenReceiverUtil = null;
        }
        unbindLocalService();
    }

    /**
     * DeviceConfig.mode is set to 1 here, while onCreate sets 2. FloatService, LocalService and
     * PlayerMusicService are stopped, and the calling thread sleeps one second before
     * ActivityTracker.exitApp.
     */
    public void shutdown() {
        DeviceConfig.mode = 1;
        stopService(new Intent(getApplicationContext(), FloatService.class));
        stopService(new Intent(this, LocalService.class));
        stopPlayerMusicService();
        DeviceState.connected = false;
        // When called from the receiver or a dialog button this sleeps on the main thread, so the
        // UI is blocked for that second.
        SystemClock.sleep(1000);//延时1s
        ActivityTracker.exitApp();
    }

    /**
     * Builds an untitled, non-cancelable dialog with localized title, message and two buttons. It
     * is configured here but not shown.
     */
    public final void initUpdateDialog() {
        updateDialog = new Dialog(mContext);
        updateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.inputdialog_content);
        updateDialog.setTitle(null);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        ((TextView) updateDialog.findViewById(R.id.logindialog_title)).setText(mContext.getResources().getString(R.string.update_title));
        ((TextView) updateDialog.findViewById(R.id.logindialog_mess)).setText(mContext.getResources().getString(R.string.update_mess));
        Button btn_cancel = updateDialog.findViewById(R.id.btn_cancel);
        btn_cancel.setText(mContext.getResources().getString(R.string.update_cancel));
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                updateDialog.dismiss();

            }
        });
        Button btn_ok = updateDialog.findViewById(R.id.btn_ok);
        btn_ok.setText(mContext.getResources().getString(R.string.update_confirm));
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
                openAppStore(mContext);
            }
        });

        Window window = updateDialog.getWindow();
        // A transparent window background lets the layout's own shape show through.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        // The dialog width is 80% of the display width. For example, a 1080-pixel-wide display
        // gives (int)(864.0) = 864 pixels.
        params.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        window.setAttributes(params);
    }

    /**
     * Sets each switch and indicator from its saved ConfigStore flag, treating a missing flag as
     * off.
     */
    public final void initCurrentStatus() {
        LogUtil.d(TAG, "initCurrentStatus()----------->");
        if (ConfigStore.getBoolean(mContext, "config_myzenia_enc_mode", false)) {
            ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_on));
            ncIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
        } else {
            ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_off));
            ncIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
        }
        if (ConfigStore.getBoolean(mContext, "config_myzenia_ear_back", false)) {
            earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_on));
            earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
        } else {
            earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_off));
            earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
        }
        if (ConfigStore.getBoolean(mContext, "config_myzenia_duck", false)) {
            duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_on));
            duckIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
        } else {
            duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_off));
            duckIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
        }
    }

    /**
     * Finds the views, wires the three feature switches and the navigation tiles, registers
     * deviceReceiver, and builds the update dialog.
     */
    public final void initViews() {
        ncIndicator = findViewById(R.id.view_nc);
        ncSwitch = findViewById(R.id.sw_nc);
        ncSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling works only while a device is connected. Otherwise a toast asks for the
                // device to be plugged in and the button is shown as off, without changing the
                // saved flag.
                if(DeviceState.connected){
                    if (ConfigStore.getBoolean(mContext, "config_myzenia_enc_mode", false)) {
                        ConfigStore.putBoolean(mContext, "config_myzenia_enc_mode", false);
                        ncIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
                        ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_off));
                        // Turning the feature off sends both rnn_off and aec_off to the audio
                        // engine, and turning it on sends both on commands, so the two always
                        // change together.
                        AudioEngine.getInstance().control(1,"rnn_off","");
                        AudioEngine.getInstance().control(1,"aec_off","");
                    } else {
                        ConfigStore.putBoolean(mContext, "config_myzenia_enc_mode", true);
                        ncIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
                        ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_on));
                        AudioEngine.getInstance().control(1,"rnn_on","");
                        AudioEngine.getInstance().control(1,"aec_on","");
                    }
                }else{
                    ToastUtil.show("请插入设备");
                    ncSwitch.setBackground(getDrawable(R.mipmap.btn_enc_off));
                }
            }
        });
        earBackIndicator = findViewById(R.id.view_earback);
        earBackSwitch = findViewById(R.id.sw_earback);
        earBackSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceState.connected){
                    if (ConfigStore.getBoolean(mContext, "config_myzenia_ear_back", false)) {
                        earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
                        earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_off));
                        ConfigStore.putBoolean(mContext, "config_myzenia_ear_back", false);
                        localService.stopSelfEarback();
                    } else {
                        // Ear-back is not turned on directly. The tips dialog's confirm button
                        // saves the flag, updates the visuals and calls startSelfHear.
                        showEarBackTipsDialog();
                    }
                }else{
                    ToastUtil.show("请插入设备");
                    earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_off));
                }
            }
        });
        duckIndicator = findViewById(R.id.view_dodge);
        duckSwitch = findViewById(R.id.sw_dodge);
        duckSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceState.connected){
                    if (ConfigStore.getBoolean(mContext, "config_myzenia_duck", false)) {
                        duckIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
                        duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_off));
                        ConfigStore.putBoolean(mContext, "config_myzenia_duck", false);
                        // Duck state is saved first and then passed to the service, so the stored
                        // flag matches what initCurrentStatus will show later.
                        localService.enableDuck(false);
                    } else {
                        duckIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
                        duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_on));
                        ConfigStore.putBoolean(mContext, "config_myzenia_duck", true);
                        localService.enableDuck(true);
                    }
                }else{
                    ToastUtil.show("请插入设备");
                    duckSwitch.setBackground(getDrawable(R.mipmap.btn_duck_off));
                }
            }
        });
        // These tiles share this activity's onClick(View), which dispatches on the view id.
        llImportBgm = (LinearLayout) findViewById(R.id.ll_importbgm);
        llImportBgm.setOnClickListener(this);
        llVoiceChange = (LinearLayout) findViewById(R.id.ll_voicechange);
        llVoiceChange.setOnClickListener(this);
        llImportEffect = (LinearLayout) findViewById(R.id.ll_importeffect);
        llImportEffect.setOnClickListener(this);
        llProductAbout = (LinearLayout) findViewById(R.id.ll_product_about);
        llProductAbout.setOnClickListener(this);
        llSetting = (LinearLayout) findViewById(R.id.ll_setting);
        llSetting.setOnClickListener(this);
        tvText1 = findViewById(R.id.tv_text1);
        tvText2 = findViewById(R.id.tv_text2);
        tvText3 = findViewById(R.id.tv_text3);
        tvText4 = findViewById(R.id.tv_text4);
        // Registered here rather than in onResume, so device events keep arriving while the
        // activity is paused.
        deviceBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.notification.myzenia.action_device_close");
        filter.addAction("com.notification.myzenia.action_device_open");
        filter.addAction("com.notification.myzenia.action_device_disconn");
        filter.addAction("com.notification.myzenia.action_accessory_close");
        deviceBroadcastManager.registerReceiver(deviceReceiver, filter);
        initUpdateDialog();
    }

    /**
     * Returns true when no version name has been saved yet, or when the saved name differs from
     * the installed one. For example, saved "" or saved "1.2" against installed "1.3" both return
     * true, and "1.3" against "1.3" returns false.
     */
    public final boolean isVersionChanged() {
        boolean changed = false;
        String localVersionName= AppInfo.getVersionName(mContext) ;
        String savedVersionName = ConfigStore.getString(mContext, "config_myzenia_version_name", "");
        if(TextUtils.isEmpty(savedVersionName)){
            changed = true;
        }else{
            changed = !TextUtils.equals(localVersionName, savedVersionName);
        }
        return changed;
    }

    /**
     * Builds a new non-cancelable dialog on every call. Cancel only dismisses it, leaving ear-back
     * off.
     */
    public final void showEarBackTipsDialog() {
        earBackTipsDialog = new Dialog(mContext);
        earBackTipsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        earBackTipsDialog.setContentView(R.layout.dialog_earback_tips);
        earBackTipsDialog.setTitle(null);
        earBackTipsDialog.setCancelable(false);
        earBackTipsDialog.setCanceledOnTouchOutside(false);
        ((Button) earBackTipsDialog.findViewById(R.id.btn_confirm)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                earBackTipsDialog.dismiss();
                earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
                earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_on));
                ConfigStore.putBoolean(mContext, "config_myzenia_ear_back", true);
                startSelfHear();
            }
        });
        ((Button) earBackTipsDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                earBackTipsDialog.dismiss();
            }
        });
        // The window is adjusted after show() and its width set to 90% of the display, so a
        // 1080-pixel display gives 972 pixels.
        earBackTipsDialog.show();
        Window window = earBackTipsDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        params.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
        window.setAttributes(params);
    }

    /**
     * Non-cancelable dialog whose only button dismisses it and calls shutdown, so confirming
     * always exits the app.
     */
    public final void showDeviceDialog() {
        deviceDialog = new Dialog(mContext);
        deviceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        deviceDialog.setContentView(R.layout.dialog_is_devices);
        deviceDialog.setTitle(null);
        deviceDialog.setCancelable(false);
        deviceDialog.setCanceledOnTouchOutside(false);
        ((Button) deviceDialog.findViewById(R.id.btn_confirm)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceDialog.dismiss();
                shutdown();
            }
        });
        deviceDialog.show();
        Window window = deviceDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        params.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
        window.setAttributes(params);
    }

    public final void startPlayerMusicService() {
        startService(new Intent(this, PlayerMusicService.class));
    }

    /**
     * Starts LocalService only if ActivityManager does not already list it. bindLocalService then
     * connects to the existing or new instance.
     */
    public final void startLocalService() {
        if (!isServiceRunning(LocalService.class.getName())) {
            startService(new Intent(this, LocalService.class));
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity and its bound
     * service stay alive. The settings tile also uses this.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeIntent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_importbgm:
                // Without the required permissions, the three feature tiles ask for them and do
                // not open their screens.
                if(!permissionsGranted){
                    PermissionUtil.requestRequiredPermissions(this);
                    return;
                }
                startActivity(new Intent(mContext, VoiceBackGroundMusicActivity.class));
                return;
            case R.id.ll_voicechange:
                if(!permissionsGranted){
                    PermissionUtil.requestRequiredPermissions(this);
                    return;
                }
                startActivity(new Intent(mContext, VoiceChangingActivity.class));
                return;
            case R.id.ll_importeffect:
                if(!permissionsGranted){
                    PermissionUtil.requestRequiredPermissions(this);
                    return;
                }
                startActivity(new Intent(mContext, VoiceSoundEffectActivity.class));
                return;
            case R.id.ll_product_about:
                startActivity(new Intent(mContext, AboutActivity.class));
                return;
            case R.id.ll_setting:
                // Settings needs a connected device. On Android M and later it also needs overlay
                // permission, and without it the overlay settings screen opens with request code
                // 2. With permission, the user is sent home.
                if(DeviceState.connected){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                        onBackPressed();
                        return;
                    }
                    Log.e(TAG, "-----------当前悬浮无权限，请授权");
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 2);
                }else{
                    ToastUtil.show(getString(R.string.msg_pls_plugin_device));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Order matters: mContext is set before initViews, the views exist before receivers and the
     * service connection touch them, and the service is started before it is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "MainActivity-onCreate()->");
        setContentView(R.layout.activity_main);
        mContext = this;
        DeviceConfig.mode = 2;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);//电源服务。获取管理设备电源状态的句柄
        // This first lock is the proximity-screen-off kind. It is only acquired when a screen-on
        // event arrives.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ai.fenrinia.myzenia:MainActivity");
        screenReceiverUtil = new ScreenReceiverUtil(this);
        screenManager = ScreenManager.getInstance(this);
        screenReceiverUtil.setScreenStateListener(screenStateListener);
        LogUtil.d(TAG, "------>" + "MyApp.applicationHandler.removeCallbacks");
        LogUtil.d(TAG, "------>" + DeviceSdk.getInfo().toString());

        String priInfo = DeviceInfoUtil.getPrimaryInfo();
        String secInfo = DeviceInfoUtil.getSecondaryInfo();
        LogUtil.d(TAG, "------>" + priInfo);
        LogUtil.d(TAG, "------>" + secInfo);
        // FFmpegKit is told to ignore SIGXCPU and to log at info level before any media work
        // happens elsewhere.
        FFmpegKitConfig.ignoreSignal(Signal.SIGXCPU);
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_INFO);
        initViews();
        checkUpdate();//请求新版本信息
        startPlayerMusicService();
        startLocalService();
        bindLocalService();
        AudioEngine.getInstance().noDeviceInit();
        ImageView imageView = findViewById(R.id.img_connection_state);
        // The initial connection image comes from a non-empty DeviceState.deviceName, which is set
        // outside this class. Device broadcasts update it later.
        if(DeviceState.deviceName!=null && DeviceState.deviceName.length()>0){
            imageView.setBackground(getDrawable(R.drawable.shape_round_bright));//设置背景
            imageView.setImageResource(R.mipmap.img_device_connect);
            tvText1.setVisibility(View.VISIBLE);
            tvText2.setVisibility(View.VISIBLE);
            tvText3.setVisibility(View.GONE);
            tvText4.setVisibility(View.GONE);
        }else{
            imageView.setBackground(getDrawable(R.drawable.shape_round_dark));//设置背景
            imageView.setImageResource(R.mipmap.img_device_disable);
        }
    }

    /**
     * floatingMenuReceiver is not handled here because onPause has already unregistered it. The
     * wake lock is released so it does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "MainActivity-usbdestroy()->");
        if (deviceBroadcastManager != null) {
            deviceBroadcastManager.unregisterReceiver(deviceReceiver);
            deviceBroadcastManager = null;
        }
        if (screenReceiverUtil != null) {
            screenReceiverUtil.stopScreenStateListener();
            screenReceiverUtil = null;
        }
        unbindLocalService();
        releaseWakeLock();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and the task moved to the background, so this activity is not
        // finished by the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A new intent delivered to a running instance, such as another USB attach, goes straight to
     * handleUsbIntent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent=");
        handleUsbIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (menuBroadcastManager != null) {
            menuBroadcastManager.unregisterReceiver(floatingMenuReceiver);
            menuBroadcastManager = null;
        }
        Log.e(TAG, "MainActivity-onPause()->");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // For request code 0, once every required permission is granted and data is not yet
            // initialized, the activity hands off to InitDataActivity just as onResume does.
            // Clearing the saved version name makes isVersionChanged return true on the next
            // onResume.
            case 0://STORAGE == 0
                if (dataInitialized) {
                    return;
                }
                if (PermissionUtil.hasRequiredPermissions(this)) {
                    releaseReceivers();
                    ConfigStore.putString(mContext, "config_myzenia_version_name", "");
                    startActivity(new Intent(getApplicationContext(), InitDataActivity.class));
                    finish();
                }else {
                    ToastUtil.show(getResources().getString(R.string.ask_for_permission));
                }
                break;
            case 203://RECORD_AUDIO == 203
                // Granted: the flag is saved as on and startSelfHear runs again, this time passing
                // its permission check. Denied or empty results force ear-back off and show a
                // toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_on));
                    earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_on));
                    ConfigStore.putBoolean(mContext, "config_myzenia_ear_back", true);
                    startSelfHear();
                } else {
                    earBackIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.switch_custom_tips_off));
                    earBackSwitch.setBackground(getDrawable(R.mipmap.btn_earback_off));
                    ConfigStore.putBoolean(mContext, "config_myzenia_ear_back", false);
                    ToastUtil.show(getResources().getString(R.string.ask_for_permission));//RECORD 未申请不开启耳返
                }
                break;
        }
    }

    /**
     * Returning from a stopped state shows the saved switch states again, but only while a device
     * is connected.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Log.e(TAG, "MainActivity-onRestart()->");
        if(DeviceState.connected){
            initCurrentStatus();
        }
    }

    /**
     * Registers the floating-menu receiver for the resumed period, refreshes the permission and
     * init-data flags, and then runs the version and data checks that can end this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        menuBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ai.fenrinia.myzenia.action_floating_menu_showing");
        menuBroadcastManager.registerReceiver(floatingMenuReceiver, filter);
        permissionsGranted = PermissionUtil.hasRequiredPermissions(this);
        dataInitialized = ConfigStore.getBoolean(getApplicationContext(), "config_myzenia_init_data",false);
        // After a version change the new name is saved first, so the device dialog appears only
        // once per version, and its only button shuts the app down.
        if(isVersionChanged()){
            String localVersionName= AppInfo.getVersionName(mContext) ;
            ConfigStore.putString(mContext, "config_myzenia_version_name", localVersionName);
            showDeviceDialog();//更改设备提示
        }
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);//SDCard
        // With storage permission but no initialized data, receivers and the service binding are
        // released and the activity is replaced by InitDataActivity. Without storage permission
        // the screen stays as it is until the user grants it.
        if (!dataInitialized && storagePermission == PackageManager.PERMISSION_GRANTED) {//未初始化化拷贝文件到本地
            //进行拷贝
            releaseReceivers();
            ConfigStore.putString(mContext, "config_myzenia_version_name", "");
            startActivity(new Intent(getApplicationContext(), InitDataActivity.class));
            finish();
        }
        Log.e(TAG, "MainActivity-onResume()->");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "MainActivity-onStart()->");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "MainActivity-onStop()->");
    }

    /**
     * Tries the Play Store app first and then a browser page for the same package id. If neither
     * resolves, nothing is opened. ActivityNotFoundException is caught and logged.
     */
    public static void openAppStore(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            i.setPackage("com.android.vending");
            if (i.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(i);
            } else {
                //market app not installed, open in browser
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(i);
                }
            }
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, "GoogleMarket Intent not found");
        }
    }

}
