/*
 * Robolectric tests that drive LocalService through its intents and check what reaches the USB
 * device through shadows: ShadowUsbAudio2, ShadowDriverCompatible and ShadowOboeNativeMethods
 * record switches, levels, parameters and music slots, and StandInDevice attaches and detaches the
 * device. setUp resets that static device state, clears MyApp.backgroundBeans and registers a
 * receiver that collects the service's local broadcasts into got; tearDown unregisters it and
 * destroys the service. start builds the service, and ready waits until key polling has been
 * switched on, which marks the end of startup. Much of the service's work runs off the main
 * looper, so until alternates a 50 ms looper advance with a short real sleep before a shadow's
 * state is checked.
 */
package ai.fenrinia.myzenia.usb;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.beans.EffectBeans;
import ai.fenrinia.myzenia.device.StandInDevice;
import ai.fenrinia.myzenia.service.FloatService;
import ai.fenrinia.myzenia.service.LocalService;
import ai.fenrinia.usb.AudioPlayBack;
import ai.fenrinia.usb.shadow.ShadowDriverCompatible;
import ai.fenrinia.usb.shadow.ShadowOboeNativeMethods;
import ai.fenrinia.usb.shadow.ShadowUsbAudio2;
import app.file.ConfigStore;
import sdk.audio.usb.util.DeviceState;
import sdk.audio.usb.util.UsbDeviceMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: LocalService drives the USB device (stand-in) through its intents. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {
    /**
     * Action strings are built from these two prefixes, so a wrong prefix only shows up as a
     * broadcast that never arrives.
     */
    private static final String A = "ai.fenrinia.myzenia.", N = "com.notification.myzenia.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gets only the actions registered in setUp; tests clear it before a step whose broadcasts
     * they want to count.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Null until start runs; tearDown destroys it only when set, so tests that destroy it
     * themselves set it to null.
     */
    private ServiceController<LocalService> controller;
    private LocalService service;
    private UsbDevice device;

    @Before
    public void setUp() {
        StandInDevice.reset();
        // DeviceState fields are static and outlive each test, so every field the service reads is
        // reset here.
        DeviceState.deviceType = 2;
        DeviceState.sn = DeviceState.controlDeviceId = null;
        DeviceState.earBackOn = DeviceState.earBackRequested = false;
        // Static list shared with the service's play-mode handling; endOfTrackFollowsPlayMode
        // fills it.
        MyApp.backgroundBeans.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{N + "action_device_open", N + "action_device_close", N + "action_device_disconn",
                A + "action_ear_back", A + "action_hide_floating_bgm", A + "action_music_complete", A + "action_key_round_down",
                A + "action_key_round_up", A + "action_key_round_confirm", A + "action_key_bgm", A + "action_key_changing",
                A + "action_key_volume", A + "action_key_mix"}) {
            filter.addAction(action);
        }
        // A local broadcast manager is used, so only broadcasts sent through LocalBroadcastManager
        // reach got.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is removed before destroy, so broadcasts sent while the service shuts down
        // are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) {
            controller.destroy();
        }
        // Leaves no attached device for the next test's startup scan.
        StandInDevice.reset();
    }

    // ---- job 1: foreground MediaStyle notification; the start scans and opens a device already plugged in
    @Test
    public void startPostsMediaNotificationAndScans() {
        // Attached before start, so the service's first scan is what finds and opens it.
        device = StandInDevice.attach();
        start();
        // The notification must be both posted under this id and the one used for startForeground.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4097);
        assertEquals(4097, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The open runs asynchronously, so the started flag is polled instead of read right away.
        until(() -> ShadowUsbAudio2.started);
        assertEquals(device.getDeviceName(), ShadowUsbAudio2.deviceName);
    }

    // ---- job 2: permission asked, then granted: source opened, DeviceState filled, device_open, FloatService, stored config
    @Test
    public void attachAfterPermissionOpensDeviceAndAppliesStoredConfig() {
        // Stored before the device appears, so the assertions at the end show that the open step
        // reads them.
        ConfigStore.putBoolean(app, "config_myzenia_enc_mode", true);
        ConfigStore.putBoolean(app, "config_myzenia_ear_back", true);
        ConfigStore.putBoolean(app, "config_myzenia_duck", true);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        device = StandInDevice.attach();
        // Without permission the service has to ask, and one second of looper time later the
        // source is still closed.
        shadowOf(usb).revokePermission(device, app.getPackageName());
        start();
        idle(1000);
        assertFalse(ShadowUsbAudio2.opened);
        // Grants permission in the UsbManager shadow, then sends the grant result with the device
        // and the granted flag as a normal broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent("ai.fenrinia.usb.device.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ready();
        assertTrue(ShadowUsbAudio2.opened && ShadowUsbAudio2.started);
        assertEquals(UsbDeviceMode.VENDOR_ID, DeviceState.vendorId);
        assertEquals(UsbDeviceMode.PRODUCT_ID_COMBO, DeviceState.productId);
        assertEquals(ShadowUsbAudio2.SN, DeviceState.sn);
        assertEquals("1.2.0", DeviceState.driverVersion);
        assertEquals("3f9c2e1", DeviceState.driverGitVersion);
        assertEquals(20240301L, DeviceState.ncVersion);
        // The firmware version is stored as a decimal string, so 0x22 is expected as "34".
        assertEquals("" + 0x22, DeviceState.fwVersion);
        assertTrue(sent(N + "action_device_open"));
        assertEquals(FloatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With the stored config set, rnn and aec are on while soundtouch and aEffect stay off.
        assertTrue(ShadowDriverCompatible.switches.get("rnn") && ShadowDriverCompatible.switches.get("aec"));
        assertFalse(ShadowDriverCompatible.switches.get("soundtouch") || ShadowDriverCompatible.switches.get("aEffect"));
        assertTrue(ShadowUsbAudio2.switches.get("enableDuck"));
        assertTrue(DeviceState.earBackRequested && DeviceState.earBackOn && ShadowOboeNativeMethods.effectOn);
    }

    // ---- job 3: unplugging stops music and monitor, closes the source, tells MainActivity; a rescan finds nothing
    @Test
    public void detachStopsMusicAndMonitorAndClosesSource() throws IOException {
        ready();
        // With 1000-byte chunks the 3000-byte file gives three chunks, and two are already queued
        // when the device is unplugged.
        service.bufferSize = 1000;
        playMusic(pcm("a", 3000, 1));
        StandInDevice.detach(device);
        idle(0);
        assertTrue(ShadowUsbAudio2.musicSlots.isEmpty());
        assertFalse(ShadowUsbAudio2.switches.get("backgroundMusic"));
        // Sidetone muted is how the shadow shows that the monitor was stopped.
        assertTrue(ShadowUsbAudio2.switches.get("setSidetoneMute"));
        assertFalse(ShadowUsbAudio2.opened);
        assertNull(DeviceState.sn);
        assertTrue(sent(N + "action_device_disconn"));
        // A second start command rescans; with the device gone the service reports device_close.
        controller.startCommand(0, 2);
        idle(0);
        assertTrue(sent(N + "action_device_close"));
    }

    // ---- job 3: a device error tells MainActivity, stops the menu, and 2 s later the source is reopened
    @Test
    public void deviceErrorDisconnectsAndRecovers() {
        ready();
        // Cleared so that the device_open count at the end covers only the reopen.
        got.clear();
        // Two errors in a row must still lead to one disconnect and, at the end, exactly one
        // reopen.
        ShadowUsbAudio2.reportError(3);
        ShadowUsbAudio2.reportError(3);
        idle(0);
        assertTrue(sent(N + "action_device_disconn"));
        assertEquals(FloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Two seconds in, the source is still closed; ready then advances the clock until it is
        // open and key polling is on again.
        idle(2000);
        assertFalse(ShadowUsbAudio2.opened);
        ready();
        assertTrue(ShadowUsbAudio2.opened);
        assertEquals(1, got.stream().filter(i -> i.getAction().equals(N + "action_device_open")).count());
    }

    // ---- job 3: unplugging the combo device with ear-back on stops ear-back too
    @Test
    public void detachStopsEarBack() {
        ConfigStore.putBoolean(app, "config_myzenia_ear_back", true);
        ready();
        assertTrue(DeviceState.earBackOn && ShadowOboeNativeMethods.effectOn);
        StandInDevice.detach(device);
        idle(0);
        // Both the ear-back flag and the native effect are off after the unplug.
        assertFalse(DeviceState.earBackOn || ShadowOboeNativeMethods.effectOn);
    }

    // ---- job 3: a recovery or an open still pending when the service ends does not run in the ended service
    @Test
    public void destroyCancelsPendingRecoveryAndOpen() {
        ready();
        // The error schedules a recovery two seconds later; destroying the service first and then
        // passing 2.5 s shows that it never runs.
        ShadowUsbAudio2.reportError(3);
        idle(0);
        controller.destroy();
        idle(2500);
        assertNull(service.audioSource);
        // The error did not detach the device, so the new service finds it again.
        start(); // the device is found again, its open waits 500 ms
        controller.destroy();
        controller = null;
        // No assertion follows: the test passes only if the pending open does not run in the
        // destroyed service and throw.
        idle(1000);
    }

    // ---- job 4: ear-back off at ready stops ear-back, not the service; the activities' start/stop; ducking
    @Test
    public void earBackAndDuckFollowTheCalls() {
        ready();
        // Ear-back is not in the stored config, so it is off at ready and the service keeps
        // running.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(ShadowOboeNativeMethods.effectOn || DeviceState.earBackOn);
        service.startSelfEarback();
        assertTrue(ShadowOboeNativeMethods.effectOn && DeviceState.earBackOn);
        service.stopSelfEarback();
        assertFalse(ShadowOboeNativeMethods.effectOn || DeviceState.earBackOn);
        // The ear-back broadcast is delivered only after the looper runs.
        idle(0);
        assertTrue(sent(A + "action_ear_back"));
        service.enableDuck(true);
        assertTrue(ShadowUsbAudio2.switches.get("enableDuck"));
        service.enableDuck(false);
        assertFalse(ShadowUsbAudio2.switches.get("enableDuck"));
    }

    // ---- job 5: music primes two slots, the rest follows the device's requests; close; external music
    @Test
    public void backgroundMusicStreamsOnRequestsAndCloses() throws IOException {
        ready();
        service.bufferSize = 1000;
        // The 2500-byte file with 1000-byte chunks primes slot 1 with bytes 0-999 and slot 2 with
        // 1000-1999; the device's request for slot 1 then gets the last 500 bytes.
        byte[] pcm = playMusic(pcm("a", 2500, 1));
        assertArrayEquals(Arrays.copyOfRange(pcm, 0, 1000), ShadowUsbAudio2.musicSlots.get(1));
        assertArrayEquals(Arrays.copyOfRange(pcm, 1000, 2000), ShadowUsbAudio2.musicSlots.get(2));
        // Opening music also sets the background music volume, here to 0.75.
        assertEquals(0.75f, ShadowUsbAudio2.levels.get("setBackgroundMusicVolume"), 0);
        ShadowUsbAudio2.requestNextChunk(1);
        idle(0);
        assertArrayEquals(Arrays.copyOfRange(pcm, 2000, 2500), ShadowUsbAudio2.musicSlots.get(1));
        assertTrue(ShadowUsbAudio2.switches.get("backgroundMusic"));
        send(new Intent(A + "action_bg_close"));
        assertFalse(ShadowUsbAudio2.switches.get("backgroundMusic"));
        send(new Intent(A + "action_enable_external_music"));
        assertTrue(ShadowUsbAudio2.switches.get("enableLoopbackAsBackgroundMusic"));
        send(new Intent(A + "action_disable_external_music"));
        assertFalse(ShadowUsbAudio2.switches.get("enableLoopbackAsBackgroundMusic"));
    }

    // ---- job 5: at the end of a track the play mode decides: once, repeat, next in MyApp.backgroundBeans
    @Test
    public void endOfTrackFollowsPlayMode() throws IOException {
        ready();
        service.bufferSize = 1000;
        // The first sample byte tells the tracks apart: bytes makes a start with 1 and b with 2,
        // and the slot checks below read that byte.
        File a = pcm("a", 2000, 1), b = pcm("b", 2000, 2);
        MyApp.backgroundBeans.addAll(Arrays.asList(bean(a), bean(b)));
        // Mode 0 plays once: at the end of the track music stops and the floating BGM view is told
        // to hide.
        ConfigStore.putInt(app, "config_backgroundplaymode", 0);
        playMusic(a);
        endTrack();
        assertTrue(sent(A + "action_hide_floating_bgm"));
        assertFalse(ShadowUsbAudio2.switches.get("backgroundMusic"));
        // endTrack cleared the slots and nothing refilled slot 1, so no further track was started.
        assertNull(ShadowUsbAudio2.musicSlots.get(1));
        playMusic(a);
        // The mode is read when the track ends, not when it opens, so changing it after playMusic
        // still counts.
        ConfigStore.putInt(app, "config_backgroundplaymode", 1);
        endTrack();
        // A first byte of 1 means a was started again (repeat).
        assertEquals(1, ShadowUsbAudio2.musicSlots.get(1)[0]);
        // The broadcast's filename is the bean's name with ".raw" removed.
        assertEquals("a", got.get(got.size() - 1).getStringExtra("filename"));
        ConfigStore.putInt(app, "config_backgroundplaymode", 2);
        endTrack();
        // Mode 2 moves to the next entry in MyApp.backgroundBeans, so b (first byte 2) follows a.
        assertEquals(2, ShadowUsbAudio2.musicSlots.get(1)[0]);
        assertEquals("b", got.get(got.size() - 1).getStringExtra("filename"));
        // Read with default 0, so a 1 shows that the switch to the next track wrote this key.
        assertEquals(1, ConfigStore.getInt(app, "BGM_TYPE", 0));
    }

    // ---- job 6: an effect's samples go to the device
    @Test
    public void effectSendsItsSamples() throws IOException {
        ready();
        EffectBeans effect = new EffectBeans();
        // 1500 bytes with first byte 7; the device must get all of them unchanged.
        effect.filePath = pcm("e", 1500, 7).getPath();
        send(new Intent(A + "action_effect_open").putExtra("effectBeans", effect));
        until(() -> ShadowUsbAudio2.effectMusic != null);
        assertArrayEquals(bytes(1500, 7), ShadowUsbAudio2.effectMusic);
    }

    // ---- job 6: on the V1962A the effect also plays on the phone; a second effect's track gets its own samples only
    @Test
    public void secondEffectTrackPlaysOnlyItsOwnFile() throws Exception {
        // With this manufacturer and model the service also plays effects on the phone through an
        // AudioTrack.
        ShadowBuild.setManufacturer("vivo");
        ShadowBuild.setModel("V1962A");
        ready();
        Map<AudioTrack, ByteArrayOutputStream> played = new ConcurrentHashMap<>();
        CountDownLatch firstWrite = new CountDownLatch(1), secondStarted = new CountDownLatch(1);
        // Records every write per AudioTrack instance, so each track's bytes can be checked on
        // their own.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Holding the first worker inside its first write makes the second effect start while
            // the first is still playing.
            if (firstWrite.getCount() == 1) { // the first effect's worker waits inside its first write
                firstWrite.countDown();
                try {
                    secondStarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            played.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
        });
        EffectBeans first = new EffectBeans(), second = new EffectBeans();
        first.filePath = pcm("e1", 9600, 1).getPath();
        // The second file is half the size of the first and starts with byte 2, so any of the
        // first file's bytes on its track would show up in the comparison.
        second.filePath = pcm("e2", 4800, 2).getPath();
        send(new Intent(A + "action_effect_open").putExtra("effectBeans", first));
        assertTrue(firstWrite.await(5, TimeUnit.SECONDS));
        send(new Intent(A + "action_effect_open").putExtra("effectBeans", second));
        // Read after the second open, so this is the second effect's track.
        AudioTrack track = service.effectTrack;
        secondStarted.countDown();
        until(() -> played.containsKey(track) && played.get(track).size() >= 4800);
        // The extra wait gives the released first worker time to write; exact equality then shows
        // that none of its bytes reached this track.
        Thread.sleep(200);
        assertArrayEquals(bytes(4800, 2), played.get(track).toByteArray());
    }

    // ---- job 7: with a control device the values go live through AudioEngine.control; "原音" turns effects off
    @Test
    public void voiceChangeGoesLiveToTheDevice() {
        ready();
        send(new Intent(A + "action_changing_open").putExtra("changingBeans", voice("girl")));
        for (String s : new String[]{"soundtouch", "aEffect", "reverb", "autotalent"}) {
            assertTrue(s, ShadowDriverCompatible.switches.get(s));
        }
        // With a device present, eq_tempo 3 arrives as 0.8; the no-device test below gets the same
        // 0.8.
        assertEquals("0.8", ShadowDriverCompatible.params.get("tempo"));
        assertEquals("0.3", ShadowDriverCompatible.params.get("pitch"));
        // Band values are cut to whole numbers toward zero: 2.7 gives 2 here, and -2.7 gives -2 in
        // the no-device test.
        assertEquals("2", ShadowDriverCompatible.params.get("band-60"));
        assertEquals("0.6", ShadowDriverCompatible.params.get("504"));
        assertEquals("0.4", ShadowDriverCompatible.params.get("508"));
        assertEquals("0.9", ShadowDriverCompatible.params.get("507"));
        assertEquals("C", ShadowDriverCompatible.params.get("autotalent_key"));
        // With a device the no-device setters stay unused.
        assertNull(ShadowDriverCompatible.soundTouchValue);
        send(new Intent(A + "action_changing_open").putExtra("changingBeans", voice("原音")));
        for (String s : new String[]{"soundtouch", "aEffect", "reverb", "autotalent"}) {
            assertFalse(s, ShadowDriverCompatible.switches.get(s));
        }
    }

    // ---- job 7: without a device the no-device setters get them, the reverb values to the reverb setter
    @Test
    public void voiceChangeWithoutDeviceGoesToNoDeviceEngine() {
        // No device is attached, so the voice values must go to the no-device setters.
        start();
        send(new Intent(A + "action_changing_open").putExtra("changingBeans", voice("girl")));
        assertArrayEquals(new float[]{0.8f, 0.3f, 1.25f}, ShadowDriverCompatible.soundTouchValue, 1e-6f);
        assertArrayEquals(new int[]{2, 0, 0, 0, -2}, ShadowDriverCompatible.eqBandValue);
        // The reverb setter gets room size, damp, dry, wet and width in that order, as set in
        // voice.
        assertArrayEquals(new float[]{0.6f, 0.5f, 0.7f, 0.4f, 0.9f}, ShadowDriverCompatible.reverbValue, 1e-6f);
        assertEquals("C", ShadowDriverCompatible.autoTalent.get("static_autotalent_key"));
        // The live parameter map stays untouched on this path.
        assertFalse(ShadowDriverCompatible.params.containsKey("tempo"));
    }

    // ---- job 8: live, mic and BGM levels
    @Test
    public void volumesSetTheLevels() {
        ready();
        // Each volume action carries its level under its own extra key.
        send(new Intent(A + "action_volume_zhibo").putExtra("single1result", 0.6f));
        send(new Intent(A + "action_volume_huatong").putExtra("single2result", 0.4f));
        send(new Intent(A + "action_volume_bgm").putExtra("single4result", 0.3f));
        assertEquals(0.6f, ShadowUsbAudio2.levels.get("setFinalVoiceFrac"), 0);
        assertEquals(0.4f, ShadowUsbAudio2.levels.get("setHumanVoiceFrac"), 0);
        assertEquals(0.3f, ShadowUsbAudio2.levels.get("setBackgroundMusicVolume"), 0);
    }

    // ---- job 9: a short press of each key sends the menu's broadcast; a long press (>= 1 s) and a lone release don't
    @Test
    public void keysBecomeMenuBroadcasts() throws InterruptedException {
        ready();
        String[] actions = {"action_key_round_down", "action_key_round_up", "action_key_round_confirm", "action_key_bgm",
                "action_key_changing", "action_key_volume", "action_key_mix"};
        // Key codes 1 to 7 map in order to the actions above, index code - 1.
        for (int code = 1; code <= 7; code++) {
            got.clear();
            ShadowUsbAudio2.pressKey(code);
            until(() -> !got.isEmpty());
            assertEquals(A + actions[code - 1], got.get(0).getAction());
        }
        got.clear();
        // A press of key 3 held for 1.1 s on both the looper clock and the wall clock counts as
        // long; the second release of 0 has no press before it.
        AudioPlayBack.onKeyCode(3);
        idle(1100);
        Thread.sleep(1100); // the service times the press on the wall clock
        AudioPlayBack.onKeyCode(0);
        AudioPlayBack.onKeyCode(0);
        // Twenty short rounds give any late broadcast time to arrive before got is checked as
        // empty.
        for (int i = 0; i < 20; i++) {
            sleepIdle();
        }
        assertTrue(got.isEmpty());
    }

    // ---- job 10: nc broadcasts set the NC mode with the config file the serial picks
    @Test
    public void noiseCancellingUsesTheSerialsConfigFile() throws IOException {
        // Written before ready so it is there when the device opens; the expected config shows the
        // blank lines removed.
        write("config_myzenia.txt", "{\"gain\":2,\n\n\"mode\":\"a8\"}");
        ready();
        send(new Intent(A + "action_nc_single"));
        assertEquals("1", ShadowDriverCompatible.ncMode);
        assertEquals("{\"gain\":2,\"mode\":\"a8\"}", ShadowDriverCompatible.ncConfig);
        assertTrue(ShadowUsbAudio2.switches.get("enableNc"));
        // Turning NC on also leaves the pitch and reverb switches on.
        assertTrue(ShadowDriverCompatible.switches.get("pitch") && ShadowDriverCompatible.switches.get("reverb"));
        send(new Intent(A + "action_nc_many"));
        assertEquals("0", ShadowDriverCompatible.ncMode);
        send(new Intent(A + "action_nc_close"));
        assertEquals("3", ShadowDriverCompatible.ncMode);
        ConfigStore.putInt(app, "config_ncmode", 2);
        // nc_open reads config_ncmode: a stored 2 gives mode "0", the same as nc_many.
        send(new Intent(A + "action_nc_open"));
        assertEquals("0", ShadowDriverCompatible.ncMode);
    }

    // ---- job 10: a serial that names no family falls back to config_ms.txt (readNcConfig had no file then)
    @Test
    public void unknownSerialUsesDefaultNcConfig() throws IOException {
        write("config_ms.txt", "{\"mode\":\"ms\"}");
        // Set on the shadow before ready, so the device reports this serial when it opens.
        ShadowUsbAudio2.sn = "VLB12403000001";
        ready();
        // Cleared so a mode set during startup cannot satisfy the assertion below.
        ShadowDriverCompatible.ncMode = null;
        send(new Intent(A + "action_nc_many"));
        assertEquals("0", ShadowDriverCompatible.ncMode);
        assertEquals("{\"mode\":\"ms\"}", ShadowDriverCompatible.ncConfig);
    }

    // ---- helpers

    private void start() {
        // Flags 0 and start id 1; detachStopsMusicAndMonitorAndClosesSource later sends start id 2
        // on the same controller.
        controller = Robolectric.buildService(LocalService.class, new Intent(app, LocalService.class)).create().startCommand(0, 1);
        service = controller.get();
        // idle(0) runs the tasks already due without advancing the clock.
        idle(0);
    }

    /** Device plugged in and started up to key polling (device ready + 1 s). */
    private void ready() {
        if (controller == null) {
            device = StandInDevice.attach();
            start();
        }
        // Removed first so the wait sees a fresh enable, even when ready runs again on a service
        // that polled keys before.
        ShadowUsbAudio2.switches.remove("enablePollingKeyButton");
        until(() -> Boolean.TRUE.equals(ShadowUsbAudio2.switches.get("enablePollingKeyButton")));
    }

    private void until(BooleanSupplier condition) {
        // 400 rounds advance the looper clock by 20 s in all; the real time spent is mostly the 5
        // ms sleeps.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            sleepIdle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The real sleep lets background threads make progress; idle(0) then runs what they posted.
     */
    private void sleepIdle() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the clock by ms and runs every task that falls due, delayed recoveries and
        // opens included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean sent(String action) {
        return got.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Local broadcasts are delivered through the main looper, so this makes the service's
        // handling finish before send returns.
        idle(0);
    }

    private byte[] playMusic(File file) throws IOException {
        // Set to false first so the wait below can only be met by this open.
        ShadowUsbAudio2.switches.put("backgroundMusic", false);
        send(new Intent(A + "action_bg_open").putExtra("backGroundBeans", bean(file)));
        until(() -> ShadowUsbAudio2.switches.get("backgroundMusic"));
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** The device asks for more after the last chunk: the track ends; waits for the next one the mode starts. */
    private void endTrack() {
        ShadowUsbAudio2.musicSlots.clear();
        ShadowUsbAudio2.requestNextChunk(2);
        idle(0);
        if (ConfigStore.getInt(app, "config_backgroundplaymode", 2) != 0) {
            until(() -> ShadowUsbAudio2.switches.get("backgroundMusic") && ShadowUsbAudio2.musicSlots.size() == 2);
        }
    }

    private static BackGroundBeans bean(File file) {
        BackGroundBeans bean = new BackGroundBeans();
        bean.filePath = file.getPath();
        // The name without ".raw" is what later comes back as the broadcast's filename extra.
        bean.fileName = file.getName().replace(".raw", "");
        return bean;
    }

    private static ChangingBeans voice(String name) {
        ChangingBeans v = new ChangingBeans();
        v.name = name;
        v.key = "C";
        v.eq_tempo = 3f;
        v.eq_pitch = 0.3f;
        v.eq_rate = 1.25f;
        v.eq_60Hz = 2.7f;
        v.eq_14000Hz = -2.7f;
        v.reverb_roomsize = 0.6f;
        v.reverb_damp = 0.5f;
        v.reverb_dry = 0.7f;
        v.reverb_wet = 0.4f;
        v.reverb_width = 0.9f;
        return v;
    }

    private static byte[] bytes(int size, int first) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is first + 10 per full thousand + i % 7: with first 1, i = 1234 gives 1 +
            // 10 + 2 = 13, so the pattern differs from one block of 1000 to the next.
            data[i] = (byte) (first + i / 1000 * 10 + i % 7);
        }
        return data;
    }

    private File pcm(String name, int size, int first) throws IOException {
        // Stored in the app's files directory as name.raw; bean strips that suffix again.
        File file = new File(app.getFilesDir(), name + ".raw");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes(size, first));
        }
        return file;
    }

    private static void write(String name, String text) throws IOException {
        // The directory is created first, since the service reads these config files from the top
        // of external storage.
        Environment.getExternalStorageDirectory().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
