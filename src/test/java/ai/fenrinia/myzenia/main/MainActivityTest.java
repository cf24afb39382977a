/*
 * Robolectric tests drive MainActivity through device attach and detach, switch taps, permission
 * results, broadcasts and lifecycle steps, then check its views, the values stored in ConfigStore,
 * what the shadows recorded and which services Host reports running. setUp clears the static
 * device and screen state and stores a returning user whose data is copied and whose version
 * matches, so no startup dialog or redirect interferes. launch binds LocalService before the
 * activity is built, then either runs the services or only idles the main looper. ready and until
 * wait for work that finishes off the main thread by polling the looper, and the tests rely on the
 * ShadowDriverCompatible, ShadowUsbAudio2 and ShadowOboeNativeMethods records to see what reached
 * the engine and the device.
 */
package ai.fenrinia.myzenia.main;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ai.fenrinia.myzenia.Host;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.device.StandInDevice;
import ai.fenrinia.myzenia.service.FloatService;
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.myzenia.service.PlayerMusicService;
import ai.fenrinia.myzenia.ui.activity.AboutActivity;
import ai.fenrinia.myzenia.ui.activity.InitDataActivity;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import ai.fenrinia.myzenia.ui.activity.VoiceBackGroundMusicActivity;
import ai.fenrinia.myzenia.ui.activity.VoiceChangingActivity;
import ai.fenrinia.myzenia.ui.activity.VoiceSoundEffectActivity;
import ai.fenrinia.usb.shadow.ShadowDriverCompatible;
import ai.fenrinia.usb.shadow.ShadowOboeNativeMethods;
import ai.fenrinia.usb.shadow.ShadowUsbAudio2;
import app.common.base.ui.activity.ActivityTracker;
import app.core.common.util.AppInfo;
import app.file.ConfigStore;
import lib.base.common.util.ScreenManager;
import sdk.audio.usb.util.DeviceState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8 through MainActivity, LocalService bound, with the stand-in device and without it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of the local broadcast actions; send appends names such as "action_device_close" to
     * it.
     */
    private static final String N = "com.notification.myzenia.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can recreate, pause, restart or send new intents to the same activity
     * that launch built.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by StandInDevice.attach; usbIntent puts it in EXTRA_DEVICE, so a test must attach before
     * it calls usbIntent.
     */
    private UsbDevice device;

    @Before
    public void setUp() {
        // These statics live outside the activity, so without this reset one test's connection,
        // device name, ear-back flag, screen manager or tracked activities would carry into the
        // next test.
        StandInDevice.reset();
        DeviceState.connected = false;
        DeviceState.deviceName = DeviceState.sn = null;
        DeviceState.earBackOn = false;
        ScreenManager.instance = null;
        ActivityTracker.activities.clear();
        ConfigStore.putString(app, "config_server_host", "127.0.0.1:1");
        // a returning user: data copied, this version seen
        ConfigStore.putBoolean(app, "config_myzenia_init_data", true);
        // A stored version equal to the app's own keeps the version-change dialog away;
        // changedVersionShowsDeviceDialogThatExits overrides it with "0.0.1".
        ConfigStore.putString(app, "config_myzenia_version_name", AppInfo.getVersionName(app));
    }

    // ---- job 1: device_open lights the state and shows the stored switches; close turns them off, stops the menu
    @Test
    public void deviceOpenLightsStateAndCloseTurnsSwitchesOff() {
        // Stored before launch, so the switch must show as on only once the device opens, not
        // before.
        ConfigStore.putBoolean(app, "config_myzenia_enc_mode", true);
        MainActivity a = launch(new Intent());
        // With no device the connection image is the disabled one.
        assertEquals(R.mipmap.img_device_disable, res(a.<ImageView>findViewById(R.id.img_connection_state).getDrawable()));
        device = StandInDevice.attach();
        ready(a);
        ImageView state = a.findViewById(R.id.img_connection_state);
        assertEquals(R.mipmap.img_device_connect, res(state.getDrawable()));
        assertEquals(R.drawable.shape_round_bright, res(state.getBackground()));
        // Connected state shows texts 1 and 2 and hides 3 and 4.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), Arrays.asList(a.tvText1.getVisibility(),
                a.tvText2.getVisibility(), a.tvText3.getVisibility(), a.tvText4.getVisibility()));
        assertEquals(R.mipmap.btn_enc_on, res(a.ncSwitch.getBackground()));
        assertEquals(R.drawable.switch_custom_tips_on, res(a.ncIndicator.getBackground()));
        assertNotNull(Host.service(FloatService.class));

        // Accessory close clears the connection and turns the switch views off, yet FloatService
        // keeps running; only device_close stops it, and neither broadcast finishes the activity.
        send(N + "action_accessory_close");
        assertFalse(DeviceState.connected);
        assertEquals(R.mipmap.btn_enc_off, res(a.ncSwitch.getBackground()));
        assertEquals(R.drawable.switch_custom_tips_off, res(a.ncIndicator.getBackground()));
        assertNotNull(Host.service(FloatService.class));
        send(N + "action_device_close");
        assertNull(Host.service(FloatService.class));
        assertFalse(a.isFinishing());
    }

    // ---- job 1: unplugging (device_disconn) stops the menu and shuts the app down with its services
    @Test
    public void unplugShutsTheAppDown() {
        // Duck is stored on, so after the device opens its switch must show the on image.
        ConfigStore.putBoolean(app, "config_myzenia_duck", true);
        device = StandInDevice.attach();
        MainActivity a = ready(launch(new Intent()));
        assertEquals(R.mipmap.btn_duck_on, res(a.duckSwitch.getBackground()));
        assertNotNull(Host.service(PlayerMusicService.class));
        StandInDevice.detach(device);
        // The detach is handled asynchronously, so 1500 ms of idling are run before checking that
        // the connection dropped and the activity finished.
        Host.idle(1500);
        assertFalse(DeviceState.connected);
        assertEquals(R.mipmap.btn_duck_off, res(a.duckSwitch.getBackground()));
        assertTrue(a.isFinishing());
        assertNull(Host.service(FloatService.class));
        assertNull(Host.service(LocalService.class));
        assertNull(Host.service(PlayerMusicService.class));
    }

    // ---- job 1: made again with the device in (turning the phone), the texts agree with the lit state
    @Test
    public void remadeWithDeviceShowsConnectedTexts() {
        device = StandInDevice.attach();
        ready(launch(new Intent()));
        // recreate returns a new instance, which must rebuild the connected texts from DeviceState
        // rather than from the old views.
        MainActivity a = controller.recreate().get();
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), Arrays.asList(a.tvText1.getVisibility(),
                a.tvText2.getVisibility(), a.tvText3.getVisibility(), a.tvText4.getVisibility()));
    }

    // ---- job 2: sw_nc toggles the stored mode, its views and the engine's rnn/aec
    @Test
    public void noiseCancellingSwitchGoesToTheEngine() {
        device = StandInDevice.attach();
        MainActivity a = ready(launch(new Intent()));
        // Cleared so that only this test's clicks are recorded; each entry's second element is the
        // control name.
        ShadowDriverCompatible.controls.clear();
        a.ncSwitch.performClick();
        assertTrue(ConfigStore.getBoolean(app, "config_myzenia_enc_mode", false));
        assertEquals(R.mipmap.btn_enc_on, res(a.ncSwitch.getBackground()));
        assertEquals(R.drawable.switch_custom_tips_on, res(a.ncIndicator.getBackground()));
        // One click sends rnn_on then aec_on; the second click appends the off pair, giving four
        // names in order.
        assertEquals("rnn_on,aec_on", controls());
        a.ncSwitch.performClick();
        assertFalse(ConfigStore.getBoolean(app, "config_myzenia_enc_mode", true));
        assertEquals(R.drawable.switch_custom_tips_off, res(a.ncIndicator.getBackground()));
        assertEquals("rnn_on,aec_on,rnn_off,aec_off", controls());
    }

    // ---- jobs 2-5 without a device: the switches ask for the device and change nothing; ll_setting too
    @Test
    public void withoutDeviceSwitchesAndSettingAskForTheDevice() {
        MainActivity a = launch(new Intent());
        for (View v : new View[]{a.ncSwitch, a.earBackSwitch, a.duckSwitch}) {
            // Reset before each click so the toast text checked comes from this click and not an
            // earlier one.
            ShadowToast.reset();
            v.performClick();
            assertEquals("请插入设备", ShadowToast.getTextOfLatestToast());
        }
        // Without a device no tips dialog opens, no engine control is sent and neither switch
        // value is stored.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDriverCompatible.controls.isEmpty());
        assertFalse(ConfigStore.getBoolean(app, "config_myzenia_enc_mode", false)
                || ConfigStore.getBoolean(app, "config_myzenia_duck", false));
        a.llSetting.performClick();
        assertEquals(a.getString(R.string.msg_pls_plugin_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---- job 3: first tap (nothing stored) shows the tips; confirm stores and starts ear-back; tap again stops it
    @Test
    public void earBackTipsConfirmStartsAndTapStops() {
        // RECORD_AUDIO is granted up front so that confirm starts ear-back at once instead of
        // requesting the permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        device = StandInDevice.attach();
        MainActivity a = ready(launch(new Intent()));
        // Nothing is stored for ear-back yet, so the first tap only shows the tips dialog and
        // leaves ear-back off.
        a.earBackSwitch.performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertFalse(DeviceState.earBackOn);
        tips.findViewById(R.id.btn_confirm).performClick();
        assertFalse(tips.isShowing());
        assertTrue(ConfigStore.getBoolean(app, "config_myzenia_ear_back", false));
        // Both the device flag and the Oboe effect must be on after confirm.
        assertTrue(DeviceState.earBackOn && ShadowOboeNativeMethods.effectOn);
        assertEquals(R.mipmap.btn_earback_on, res(a.earBackSwitch.getBackground()));
        // With ear-back stored on, the next tap turns it off directly, without the dialog.
        a.earBackSwitch.performClick();
        assertFalse(ConfigStore.getBoolean(app, "config_myzenia_ear_back", true));
        assertFalse(DeviceState.earBackOn || ShadowOboeNativeMethods.effectOn);
        assertEquals(R.drawable.switch_custom_tips_off, res(a.earBackIndicator.getBackground()));
    }

    // ---- job 3: without RECORD_AUDIO confirm asks for it; granted starts ear-back, denied turns it off with a toast
    @Test
    public void earBackAsksForRecordAudio() {
        // No RECORD_AUDIO is granted here, so confirm has to request it.
        device = StandInDevice.attach();
        MainActivity a = ready(launch(new Intent()));
        a.earBackSwitch.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Request code 203 is the one the test passes back to onRequestPermissionsResult.
        assertEquals(203, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        assertFalse(DeviceState.earBackOn);
        // A denial stores ear-back off, shows the off image and the permission toast, and leaves
        // ear-back stopped.
        a.onRequestPermissionsResult(203, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ConfigStore.getBoolean(app, "config_myzenia_ear_back", true));
        assertEquals(R.mipmap.btn_earback_off, res(a.earBackSwitch.getBackground()));
        assertEquals(a.getString(R.string.ask_for_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceState.earBackOn);
        // Granted in the shadow as well, so a permission check made by the activity agrees with
        // the granted result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(203, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ConfigStore.getBoolean(app, "config_myzenia_ear_back", false));
        assertTrue(DeviceState.earBackOn && ShadowOboeNativeMethods.effectOn);
    }

    // ---- job 4: sw_dodge stores the duck switch and turns ducking on/off in the device
    @Test
    public void duckSwitchDucksInTheDevice() {
        device = StandInDevice.attach();
        MainActivity a = ready(launch(new Intent()));
        a.duckSwitch.performClick();
        assertTrue(ConfigStore.getBoolean(app, "config_myzenia_duck", false));
        // ShadowUsbAudio2.switches keeps the last value sent for each switch name.
        assertTrue(ShadowUsbAudio2.switches.get("enableDuck"));
        assertEquals(R.drawable.switch_custom_tips_on, res(a.duckIndicator.getBackground()));
        a.duckSwitch.performClick();
        assertFalse(ConfigStore.getBoolean(app, "config_myzenia_duck", true));
        assertFalse(ShadowUsbAudio2.switches.get("enableDuck"));
    }

    // ---- job 5: with the permissions the three screens and About open
    @Test
    public void entriesOpenTheirScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity a = launch(new Intent());
        int[] ids = {R.id.ll_importbgm, R.id.ll_voicechange, R.id.ll_importeffect, R.id.ll_product_about};
        List<Class<?>> screens = Arrays.asList(VoiceBackGroundMusicActivity.class, VoiceChangingActivity.class,
                VoiceSoundEffectActivity.class, AboutActivity.class);
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // start caused by its own click.
            assertEquals(screens.get(i).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // With both permissions held, no request may be made.
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    // ---- job 5: without them each entry asks for the permissions instead; a refusal gets the toast
    @Test
    public void entriesAskForMissingPermissions() {
        MainActivity a = launch(new Intent());
        ShadowActivity.PermissionsRequest last = null;
        for (int id : new int[]{R.id.ll_importbgm, R.id.ll_voicechange, R.id.ll_importeffect}) {
            a.findViewById(id).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            // Each entry must make a fresh request, not leave the previous one as the latest.
            assertNotSame(last, request);
            last = request;
            assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)));
            Intent next = shadowOf(a).getNextStartedActivity(); // the system's request screen, no app screen
            // Only a permission request screen, or nothing, may start; an app screen here would
            // mean the entry opened without the permissions.
            assertTrue(next == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        }
        // Data is marked as not copied and the activity is cycled through pause and resume before
        // the results arrive, so the granted result below takes the copy-first branch.
        ConfigStore.putBoolean(app, "config_myzenia_init_data", false);
        controller.pause().resume();
        // A refusal only shows the permission toast; the activity stays open.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.ask_for_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // granted while the data is not there yet: copy it first
        shadowOf(app).grantPermissions(last.requestedPermissions);
        a.onRequestPermissionsResult(0, last.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        // Once granted with data not copied, InitDataActivity starts and MainActivity finishes.
        assertEquals(InitDataActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // ---- job 5: ll_setting with a device goes home (floating menu), or asks for the overlay permission first
    @Test
    public void settingWithDeviceGoesHomeOrAsksForOverlay() {
        device = StandInDevice.attach();
        MainActivity a = ready(launch(new Intent()));
        // Earlier starts are dropped so the following checks see only what llSetting starts.
        shadowOf(a).clearNextStartedActivities();
        ShadowSettings.setCanDrawOverlays(false);
        a.llSetting.performClick();
        ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The overlay request targets this app's package by a "package:" URI.
        assertEquals("package:" + a.getPackageName(), overlay.intent.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        a.llSetting.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ShadowSettings.setCanDrawOverlays(false); // below 6.0 the overlay is held from the install
        // SDK_INT is forced to LOLLIPOP_MR1, so the overlay check is skipped and home opens
        // although canDrawOverlays is false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        a.llSetting.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    // ---- job 5: leaving the app shows the floating menu, coming back hides it (MyApp's broadcasts)
    @Test
    public void leavingShowsTheMenuAndReturningHidesIt() {
        device = StandInDevice.attach();
        ready(launch(new Intent()));
        // The service instance is kept so its menuShowing flag can be read across the lifecycle
        // steps.
        FloatService menu = (FloatService) Host.service(FloatService.class);
        // Stopping the activity triggers the broadcast that shows the menu; idle(0) delivers it
        // before the check.
        controller.pause().stop();
        Host.idle(0);
        assertTrue(menu.menuShowing);
        controller.restart().resume();
        Host.idle(0);
        assertFalse(menu.menuShowing);
    }

    // ---- job 6: a new version is stored and the device dialog shows; its button shuts the app down
    @Test
    public void changedVersionShowsDeviceDialogThatExits() {
        ConfigStore.putString(app, "config_myzenia_version_name", "0.0.1");
        MainActivity a = launch(new Intent());
        // The stored version is replaced with the app's own at launch.
        assertEquals(AppInfo.getVersionName(app), ConfigStore.getString(app, "config_myzenia_version_name", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // PlayerMusicService runs while the dialog shows; confirm stops it and LocalService and
        // finishes the activity.
        assertNotNull(Host.service(PlayerMusicService.class));
        dialog.findViewById(R.id.btn_confirm).performClick();
        Host.idle(0);
        assertTrue(a.isFinishing());
        assertNull(Host.service(PlayerMusicService.class));
        assertNull(Host.service(LocalService.class));
    }

    // ---- job 6: data not initialised (storage granted) goes to InitDataActivity and forgets the version
    @Test
    public void uninitialisedDataGoesToInitData() {
        ConfigStore.putBoolean(app, "config_myzenia_init_data", false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = launch(new Intent());
        assertEquals(InitDataActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Here the stored version becomes the empty string, so the default "x" must not come back.
        assertEquals("", ConfigStore.getString(app, "config_myzenia_version_name", "x"));
    }

    // ---- job 7: a launch by the USB attach intent makes LocalService rescan (the service itself not started)
    @Test
    public void usbAttachLaunchRescans() {
        device = StandInDevice.attach();
        // Services are not run, only the main looper, so any rescan must come from the attach
        // intent itself.
        launch(usbIntent(), false);
        // DeviceState.deviceName is set from the intent synchronously, while ShadowUsbAudio2
        // receives the name later, hence the until.
        assertEquals(device.getDeviceName(), DeviceState.deviceName);
        until(() -> device.getDeviceName().equals(ShadowUsbAudio2.deviceName));
    }

    // ---- job 7: so does a new intent; a plain launch does not
    @Test
    public void usbAttachNewIntentRescans() {
        device = StandInDevice.attach();
        launch(new Intent(), false);
        // A plain launch leaves the device name unset even with a device attached.
        assertNull(DeviceState.deviceName);
        controller.newIntent(usbIntent());
        assertEquals(device.getDeviceName(), DeviceState.deviceName);
        until(() -> device.getDeviceName().equals(ShadowUsbAudio2.deviceName));
    }

    // ---- job 7: screen on takes the wake locks, screen off releases them; PlayerMusicService runs with the app
    @Test
    public void screenOnOffTakesAndReleasesWakeLock() {
        MainActivity a = launch(new Intent());
        // PlayerMusicService is running with an audioTrack right after launch.
        assertNotNull(((PlayerMusicService) Host.service(PlayerMusicService.class)).audioTrack);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle(0);
        assertTrue(a.wakeLock.isHeld());
        assertTrue(ScreenManager.getInstance(app).wakeLock.isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(0);
        // Screen off releases the activity's lock and sets the field to null, while ScreenManager
        // keeps its lock object released; a later screen on takes a held lock again.
        assertNull(a.wakeLock);
        assertFalse(ScreenManager.getInstance(app).wakeLock.isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle(0);
        assertTrue(a.wakeLock.isHeld());
    }

    // ---- helpers

    private MainActivity launch(Intent intent) {
        return launch(intent, true);
    }

    /** Starts MainActivity; with services, the ones it starts are run too. */
    private MainActivity launch(Intent intent, boolean services) {
        // LocalService must exist before the activity is built so that a device attached earlier
        // is already seen.
        Host.bindLocalService(); // created here, as it is for the activity, so a device plugged in before counts
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        if (services) {
            Host.idle(0);
        } else {
            // Idles only the main looper, leaving services started by the activity unrun.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    /** The device opened and configured (key polling started) and MainActivity told. */
    private MainActivity ready(MainActivity a) {
        // Waits until the device is connected and key polling is on, then idles 1100 ms more so
        // that MainActivity has handled the open.
        until(() -> DeviceState.connected && Boolean.TRUE.equals(ShadowUsbAudio2.switches.get("enablePollingKeyButton")));
        Host.idle(1100);
        return a;
    }

    private Intent usbIntent() {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        Host.idle(0);
    }

    /**
     * Joins the recorded control names with commas; entries with names rnn_on and aec_on give
     * "rnn_on,aec_on", and no entries give "".
     */
    private static String controls() {
        StringBuilder s = new StringBuilder();
        for (String[] c : ShadowDriverCompatible.controls) {
            s.append(s.length() == 0 ? "" : ",").append(c[1]);
        }
        return s.toString();
    }

    private static int res(Drawable d) {
        // Gives the resource id a drawable was inflated from, so views are compared by resource
        // rather than by image.
        return shadowOf(d).getCreatedFromResId();
    }

    private static void until(BooleanSupplier done) {
        // At most 400 rounds of 50 ms looper time, 20 s in all, each followed by a short real
        // sleep so background threads can progress.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            pause();
        }
        // Checked once more after the loop, so a condition that never became true fails with
        // "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void pause() {
        try {
            // The real sleep gives other threads 5 ms; the main looper is then idled to run
            // whatever they posted.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
