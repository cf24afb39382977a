/*
 * Robolectric tests for the floating overlay menu that FloatService shows, driven entirely by
 * local broadcasts and by touches on its views. Each test builds lists and saved values in
 * ConfigStore, starts the service through start(), then fires key actions with send() and advances
 * the paused main looper with idle() so that delayed work such as the 200 ms volume push or the 10
 * s close runs on demand. Outgoing broadcasts are captured in got and read back with sent(), and
 * the overlay's attached windows are read from the shadow WindowManager. Shared statics in MyApp
 * and FloatService are reset in setUp because they outlive each test.
 */
package ai.fenrinia.myzenia.floatmenu;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.beans.EffectBeans;
import ai.fenrinia.myzenia.device.StandInDevice;
import ai.fenrinia.myzenia.service.FloatService;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import ai.fenrinia.usb.shadow.ShadowDriverCompatible;
import app.file.ConfigStore;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: FloatService's overlay menu, driven by the device keys LocalService broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {
    /**
     * Prefix added to every action name, both when sending keys and when matching captured
     * broadcasts, so tests pass short action names.
     */
    private static final String A = "ai.fenrinia.myzenia.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver catches, in arrival order; sent() scans it for the last match,
     * and tests clear it to ignore earlier sends.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Set by start(); tests that destroy the service themselves null it so tearDown does not
     * destroy it a second time.
     */
    private ServiceController<FloatService> controller;
    private FloatService svc;

    @Before
    public void setUp() {
        // Statics are cleared here because they persist across tests in the same JVM; otherwise a
        // wheel position or list from an earlier test would leak in.
        StandInDevice.reset();
        // Without overlay permission granted in the shadow settings, the service would have no
        // right to add its overlay window, and every window assertion would fail.
        ShadowSettings.setCanDrawOverlays(true);
        MyApp.floatMenuStale = false;
        MyApp.names.clear();
        MyApp.backgroundBeans.clear();
        // The volume key cycles this static row selector, so each test must begin on row 1
        // regardless of where the last one left it.
        FloatService.volumeSelector = 1;
        // Lists are saved as Gson JSON arrays under these keys; the service reads them at start
        // and on reload, so their order fixes wheel indexes.
        store("changinglist", voice("off"), voice("robot"), voice("girl"));
        // The first two BGM rows are the empty entry and the external-music toggle, so real tracks
        // sit at index 2 ("rain") and 3 ("sea").
        store("backgroundlist", bgm(app.getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME)),
                bgm(app.getString(R.string.START_EXTERNAL_MUSIC)), bgm("rain"), bgm("sea"));
        EffectBeans[] effects = {new EffectBeans(), new EffectBeans(), new EffectBeans()};
        for (int i = 0; i < effects.length; i++) {
            effects[i].setFileName("e" + i);
            effects[i].filePath = "/fx/e" + i + ".raw";
        }
        // The cast spreads the array into the varargs, so the three effects become three list
        // entries rather than one nested array.
        store("effectlist", (Object[]) effects);
        // Only the service's outgoing actions are registered, so got holds its responses and never
        // the key actions the tests send.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"action_floating_menu_showing", "action_changing_open", "action_bg_open",
                "action_bg_close", "action_enable_external_music", "action_disable_external_music", "action_effect_open",
                "action_volume_zhibo", "action_volume_huatong", "action_volume_bgm"}) {
            filter.addAction(A + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Guards tests that never call start() or that already destroyed the service.
        if (controller != null) {
            controller.destroy();
        }
    }

    // ---- job 1: logo overlay, "showing", saved mix and volumes re-applied; stop removes overlay and receivers
    @Test
    public void startShowsLogoOverlayAndAppliesSavedValues_stopRemovesIt() {
        // Saved mix and three volumes; start must re-apply them, the mix at once and the volumes
        // only after a delay.
        ConfigStore.putFloat(app, "config_mixvalue", 0.4f);
        ConfigStore.putFloat(app, "config_zhibovulume", 0.3f);
        ConfigStore.putFloat(app, "config_huatongvulume", 0.6f);
        ConfigStore.putFloat(app, "config_backgroundvulume", 0.5f);
        start();
        View logo = only();
        assertSame(svc.circleMenuFrame.getRootView(), logo);
        assertEquals(VISIBLE, svc.circleMenuFrame.getVisibility());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) logo.getLayoutParams()).type);
        assertNotNull(sent("action_floating_menu_showing"));
        // The mix goes to the driver shadow as the string "0.4" under parameter "404", and a
        // non-zero mix switches reverb_copy on.
        assertEquals("0.4", ShadowDriverCompatible.params.get("404"));
        assertEquals(Boolean.TRUE, ShadowDriverCompatible.switches.get("reverb_copy"));
        assertEquals(VISIBLE, svc.playingMixIcon.getVisibility());
        // The volume broadcasts are not sent at start itself; only after the looper advances 200
        // ms do all three appear with their saved values.
        assertNull(sent("action_volume_zhibo"));
        idle(200);
        assertEquals(0.3f, sent("action_volume_zhibo").getFloatExtra("single1result", -1), 1e-6);
        assertEquals(0.6f, sent("action_volume_huatong").getFloatExtra("single2result", -1), 1e-6);
        assertEquals(0.5f, sent("action_volume_bgm").getFloatExtra("single4result", -1), 1e-6);

        // Destroying by hand, then nulling controller, lets the test check teardown effects before
        // tearDown runs.
        controller.destroy();
        controller = null;
        assertTrue(windows().isEmpty());
        // Checks the context-registered VolumeReceiver is gone, separately from the local
        // receivers.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof FloatService.VolumeReceiver));
        // A key after destroy must not bring a window back; an empty window list is the evidence.
        send("action_key_changing"); // would reach the dismissed menu if the receiver were still registered
        assertTrue(windows().isEmpty());
    }

    // ---- job 2: hide takes the overlay away and ignores keys; show brings it back and reloads changed lists
    @Test
    public void hideIgnoresKeysAndShowReloadsChangedLists() {
        start();
        // Hiding detaches the overlay, so no window remains; the key that follows must leave the
        // menu collapsed.
        send("action_hide_floatring_menu");
        assertTrue(windows().isEmpty());
        send("action_key_changing");
        store("changinglist", voice("off"), voice("alien"));
        // Marking the lists stale makes the next show reload "changinglist" from the store instead
        // of keeping the cached names.
        MyApp.floatMenuStale = true;
        // Clearing the driver shadow proves the soundtouch switch seen afterwards was set by the
        // show itself.
        ShadowDriverCompatible.reset();
        send("action_show_floatring_menu");
        assertSame(svc.circleMenuFrame.getRootView(), only());
        assertFalse(svc.floatMenu.isExpanded());
        assertEquals(Arrays.asList("off", "alien"), MyApp.names);
        assertFalse(MyApp.floatMenuStale);
        assertEquals(Boolean.FALSE, ShadowDriverCompatible.switches.get("soundtouch"));
    }

    // ---- job 3: voice wheel at VOICE_CHANGING_TYPE, up/down wrap, confirm stores and sends the voice
    @Test
    public void voiceKeyOpensSavedVoiceAndConfirmSendsIt() {
        // Saved voice index 1 ("robot") is where the wheel must open.
        ConfigStore.putInt(app, "VOICE_CHANGING_TYPE", 1);
        start();
        send("action_key_changing");
        assertSame(svc.leftLoopView.getRootView(), only());
        assertEquals(Arrays.asList("off", "robot", "girl"), MyApp.names);
        assertEquals(MyApp.names, svc.wheelNames);
        // Down moves forward and up backward, both wrapping: from 1, down, down gives 2 then 0,
        // and up from 0 wraps to 2.
        assertEquals(1, pos());
        send("action_key_round_down");
        send("action_key_round_down");
        assertEquals(0, pos());
        send("action_key_round_up");
        assertEquals(2, pos());
        // Confirm at index 2 saves 2 as VOICE_CHANGING_TYPE, sends "girl" in a ChangingBeans extra
        // and returns to the logo.
        send("action_key_round_confirm");
        assertEquals(2, ConfigStore.getInt(app, "VOICE_CHANGING_TYPE", -1));
        assertEquals("girl", ((ChangingBeans) sent("action_changing_open").getSerializableExtra("changingBeans")).name);
        assertSame(svc.circleMenuFrame.getRootView(), only());
        assertEquals(VISIBLE, svc.playingSfxIcon.getVisibility());
    }

    // ---- job 4: BGM wheel: open a track, toggle external music (row relabelled), empty row closes
    @Test
    public void bgmKeyOpensTogglesExternalAndCloses() {
        String empty = app.getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME);
        String startExt = app.getString(R.string.START_EXTERNAL_MUSIC), stopExt = app.getString(R.string.STOP_EXTERNAL_MUSIC);
        start();
        send("action_key_bgm");
        assertEquals(Arrays.asList(empty, startExt, "rain", "sea"), svc.wheelNames);
        assertEquals(4, MyApp.backgroundBeans.size());
        // Two downs from index 0 land on 2, "rain"; confirm saves BGM_TYPE 2 and sends the bean in
        // action_bg_open.
        send("action_key_round_down");
        send("action_key_round_down");
        send("action_key_round_confirm");
        assertEquals("rain", bean("action_bg_open").getFileName());
        assertEquals(2, ConfigStore.getInt(app, "BGM_TYPE", -1));
        assertEquals(VISIBLE, svc.playingBgmIcon.getVisibility());
        // Reopening starts on the saved row 2, so one up reaches the toggle row at index 1;
        // confirming flips it to the stop label.
        send("action_key_bgm");
        assertEquals(2, pos());
        send("action_key_round_up");
        send("action_key_round_confirm");
        assertNotNull(sent("action_enable_external_music"));
        assertEquals(stopExt, svc.wheelNames.get(1));
        send("action_key_bgm");
        assertEquals(stopExt, svc.wheelNames.get(1));
        send("action_key_round_confirm");
        assertNotNull(sent("action_disable_external_music"));
        assertEquals(startExt, svc.wheelNames.get(1));
        // Up from the saved row 1 reaches index 0, the empty entry, which sends action_bg_close
        // and hides the playing icon.
        send("action_key_bgm");
        send("action_key_round_up");
        send("action_key_round_confirm");
        assertEquals(empty, bean("action_bg_close").getFileName());
        assertEquals(GONE, svc.playingBgmIcon.getVisibility());
    }

    // ---- job 5: effect wheel; confirm sends the effect the wheel shows, also when opened by touch from the voice panel
    @Test
    public void effectConfirmSendsTheShownEffect() {
        // With VOICE_CHANGING_TYPE 2 saved, the confirm below must still open the effect wheel
        // rather than act on a voice.
        ConfigStore.putInt(app, "VOICE_CHANGING_TYPE", 2);
        start();
        // Opening alone must send nothing; action_effect_open appears only after a second confirm
        // on a chosen row.
        send("action_key_round_confirm");   // from the logo: confirm only opens the effect wheel
        assertSame(svc.leftLoopView.getRootView(), only());
        assertEquals(Arrays.asList("e0", "e1", "e2"), svc.wheelNames);
        assertNull(sent("action_effect_open"));
        send("action_key_round_down");
        assertEquals(1, pos());
        send("action_key_round_confirm");
        assertEquals("e1", effect().getFileName());
        assertEquals("/fx/e1.raw", effect().filePath);
        // These clicks reopen the effect wheel by touch after passing through the voice panel, so
        // its row must still match what confirm sends.
        svc.leftSfxIcon.performClick();   // voice panel (mode 2)
        svc.leftSfxIcon.performClick();   // same icon again closes it, mode stays 2
        svc.logoVemojiIcon.performClick();
        // Clearing got makes effect() read only the broadcast from the next confirm.
        got.clear();
        send("action_key_round_confirm");
        assertEquals(svc.wheelNames.get(pos()), effect().getFileName());
    }

    // ---- logo dragged to the right edge: the right panel opens and confirm takes the right wheel's entry
    @Test
    public void rightSideMenuConfirmsTheRightWheel() {
        start();
        // Four numbers give a down at (10, 10), one move to (2000, 10) and an up there, dragging
        // the logo past the right edge.
        drag(svc.circleMenuFrame, 10, 10, 2000, 10);
        send("action_key_changing");
        assertSame(svc.rightLoopView.getRootView(), only());
        // No voice is saved here, so from the first entry one up wraps to index 2 of three.
        send("action_key_round_up");
        assertEquals(2, svc.rightLoopView.getCurrentPosition());
        send("action_key_round_confirm");
        assertEquals(2, ConfigStore.getInt(app, "VOICE_CHANGING_TYPE", -1));
        assertEquals("girl", ((ChangingBeans) sent("action_changing_open").getSerializableExtra("changingBeans")).name);
    }

    // ---- job 6: mix key: up/down by 0.05 within 0..1, stored and sent to the engine
    @Test
    public void mixKeyStepsStoredMixWithinZeroToOne() {
        // Starting at 0.97 shows the clamp: one up of 0.05 would be 1.02 but is stored as exactly
        // 1.0.
        ConfigStore.putFloat(app, "config_mixvalue", 0.97f);
        start();
        send("action_key_mix");
        assertSame(svc.leftMixPanel.getRootView(), only());
        assertEquals(VISIBLE, svc.leftMixPanel.getVisibility());
        send("action_key_round_up");
        assertEquals(1f, ConfigStore.getFloat(app, "config_mixvalue", -1), 0);
        assertEquals("1.0", ShadowDriverCompatible.params.get("404"));
        // Nineteen downs of 0.05 from 1.0 leave 0.05, still non-zero, so reverb_copy stays on.
        for (int i = 0; i < 19; i++) {
            send("action_key_round_down");
        }
        assertEquals(0.05f, ConfigStore.getFloat(app, "config_mixvalue", -1), 1e-4);
        assertEquals(Boolean.TRUE, ShadowDriverCompatible.switches.get("reverb_copy"));
        // Two more downs would go below zero; the value clamps at 0, which turns reverb_copy off
        // and hides the mix icon.
        send("action_key_round_down");
        send("action_key_round_down");
        assertEquals(0f, ConfigStore.getFloat(app, "config_mixvalue", -1), 0);
        assertEquals(Boolean.FALSE, ShadowDriverCompatible.switches.get("reverb_copy"));
        assertEquals(GONE, svc.playingMixIcon.getVisibility());
    }

    // ---- job 7: volume key cycles the rows; steps stored and sent after 200 ms; system volume moves the stream bar
    @Test
    public void volumeKeyCyclesRowsAndStepsStoredVolumes() {
        ConfigStore.putFloat(app, "config_zhibovulume", 0.5f);
        ConfigStore.putFloat(app, "config_huatongvulume", 0.6f);
        ConfigStore.putFloat(app, "config_backgroundvulume", 0.4f);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Stream step 9 of 15 is 0.60 on the row-1 bar.
        audio.setStreamVolume(STREAM_MUSIC, 9, 0);
        start();
        // Waiting past the 200 ms start push and clearing got keeps those broadcasts out of later
        // sent() checks.
        idle(300);
        got.clear();
        send("action_key_volume");
        assertSame(svc.leftVolumePanel.getRootView(), only());
        // 0.60 minus 0.05 is 0.55, times 15 is 8.25, so after the 200 ms delay the stream lands on
        // step 8.
        send("action_key_round_down");             // row 1: music stream 0.60 -> 0.55
        idle(200);
        assertEquals(8, audio.getStreamVolume(STREAM_MUSIC));
        send("action_key_volume");
        send("action_key_round_down");             // row 2: mic 0.60 -> 0.55
        assertEquals(0.55f, ConfigStore.getFloat(app, "config_huatongvulume", -1), 1e-6);
        // The mic value is stored at once but its broadcast waits for the 200 ms delay.
        assertNull(sent("action_volume_huatong"));
        idle(200);
        assertEquals(0.55f, sent("action_volume_huatong").getFloatExtra("single2result", -1), 1e-6);
        send("action_key_volume");
        send("action_key_round_up");               // row 3: background 0.40 -> 0.45
        send("action_key_volume");
        send("action_key_round_up");               // row 4: live 0.50 -> 0.55
        idle(200);
        assertEquals(0.45f, ConfigStore.getFloat(app, "config_backgroundvulume", -1), 1e-6);
        assertEquals(0.45f, sent("action_volume_bgm").getFloatExtra("single4result", -1), 1e-6);
        assertEquals(0.55f, ConfigStore.getFloat(app, "config_zhibovulume", -1), 1e-6);
        assertEquals(0.55f, sent("action_volume_zhibo").getFloatExtra("single1result", -1), 1e-6);
        // A fifth press after rows 1 to 4 wraps the selector back to 1.
        send("action_key_volume");
        assertEquals(1, FloatService.volumeSelector);
        // Step 12 of 15 is 0.8, so the system volume broadcast must relabel both stream bars as
        // "80".
        audio.setStreamVolume(STREAM_MUSIC, 12, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle(0);
        assertEquals("80", svc.rightSingle3ValueText.getText().toString());
        assertEquals("80", svc.leftSingle3ValueText.getText().toString());
    }

    // ---- job 8: logo tap shows the icon bar; each icon opens its panel; the logo icon closes; setting opens MainActivity
    @Test
    public void touchOpensIconBarAndPanels() {
        start();
        // Two numbers give just a down and an up at (10, 10), a tap that swaps the logo for the
        // icon bar.
        drag(svc.circleMenuFrame, 10, 10);
        assertEquals(VISIBLE, svc.logoPanel.getVisibility());
        assertEquals(GONE, svc.circleMenuFrame.getVisibility());
        svc.logoVemojiIcon.performClick();
        assertWheel("e0");
        svc.logoBgmIcon.performClick();
        assertWheel(app.getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME));
        svc.logoSfxIcon.performClick();
        assertWheel("off");
        svc.logoMixIcon.performClick();
        assertSame(svc.leftMixPanel.getRootView(), only());
        assertEquals(VISIBLE, svc.leftMixPanel.getVisibility());
        svc.logoVolumeIcon.performClick();
        assertSame(svc.leftVolumePanel.getRootView(), only());
        assertEquals(VISIBLE, svc.leftVolumePanel.getVisibility());
        svc.leftLogoIcon.performClick();
        assertSame(svc.circleMenuFrame.getRootView(), only());
        assertEquals(VISIBLE, svc.circleMenuFrame.getVisibility());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, checked below.
        svc.logoSettingIcon.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ---- job 8: CLOSE_MENU_IN_10_SECONDS: the menu closes 10 s after the last key, each key restarting the count
    @Test
    public void menuClosesTenSecondsAfterTheLastKey() {
        start();
        send("action_key_changing");
        // The key at 5000 ms restarts the count, so at 14900 ms the menu is still open, 9900 ms
        // after it.
        idle(5000);
        send("action_key_round_down");
        idle(9900);
        assertSame(svc.leftLoopView.getRootView(), only());
        // At 15100 ms, 10100 ms after the last key, the menu has fallen back to the logo and
        // menuMode is 0.
        idle(200);
        assertSame(svc.circleMenuFrame.getRootView(), only());
        assertEquals(0, svc.menuMode);
    }

    // ---- LocalService's BGM news: single play ended clears the playing mark; a new track moves the open wheel
    @Test
    public void bgmEndAndTrackChangeUpdateTheMenu() {
        start();
        send("action_key_bgm");
        send("action_key_round_down");
        send("action_key_round_down");
        send("action_key_round_confirm");
        assertEquals(VISIBLE, svc.playingBgmIcon.getVisibility());
        // The end-of-play action clears the playing icon without any wheel being open.
        send("action_hide_floating_bgm");
        assertEquals(GONE, svc.playingBgmIcon.getVisibility());
        send("action_key_bgm");
        // Both the saved BGM_TYPE and the completed filename point to index 3, "sea", where the
        // open wheel must move.
        ConfigStore.putInt(app, "BGM_TYPE", 3);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(A + "action_music_complete").putExtra("filename", "sea"));
        idle(0);
        assertEquals(3, pos());
    }

    // ---- issue 15: a fresh wheel shows the saved entry (effects: the first) in its middle row
    @Test
    public void wheelsOpenOnTheSavedRow() {
        ConfigStore.putInt(app, "VOICE_CHANGING_TYPE", 1);
        ConfigStore.putInt(app, "BGM_TYPE", 3);
        start();
        // Confirm from the logo opens the effect wheel, which has no saved row and so shows its
        // first entry.
        send("action_key_round_confirm");
        assertEquals("e0", middle());
        send("action_key_changing");
        assertEquals("robot", middle());
        send("action_key_bgm");
        assertEquals("sea", middle());
    }

    // ---- issue 15: a saved voice past the end of a shrunk list opens and confirms the first voice
    @Test
    public void savedVoicePastTheListConfirmsTheFirst() {
        // Index 6 is past the three stored voices, so the wheel opens on index 0 and confirm sends
        // "off".
        ConfigStore.putInt(app, "VOICE_CHANGING_TYPE", 6);
        start();
        send("action_key_changing");
        send("action_key_round_confirm");
        assertEquals("off", ((ChangingBeans) sent("action_changing_open").getSerializableExtra("changingBeans")).name);
    }

    // ---- issue 15: start sets the music stream back to its own step (11 of 15 is shown as 0.73)
    @Test
    public void startKeepsTheStreamStep() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Step 11 of 15 is about 0.733; after the delayed re-apply the stream must still be on
        // step 11.
        audio.setStreamVolume(STREAM_MUSIC, 11, 0);
        start();
        idle(300);
        assertEquals(11, audio.getStreamVolume(STREAM_MUSIC));
    }

    // ---- issue 15: up/down step from the value dragged on the mix bar and on each volume bar
    @Test
    public void keysStepFromTheDraggedValue() {
        ConfigStore.putFloat(app, "config_mixvalue", 0.4f);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(STREAM_MUSIC, 9, 0);
        start();
        send("action_key_mix");
        // A tap at y = -1000 is above the bar; the test expects it to set the top value, so one
        // down step gives 0.95.
        drag(svc.leftMixSeek, 10, -1000);
        send("action_key_round_down");
        assertEquals(0.95f, ConfigStore.getFloat(app, "config_mixvalue", -1), 1e-4);
        send("action_key_volume");
        // Bars are in the order the volume key visits rows 1 to 4; each is set by a tap, stepped
        // down once, then the key moves to the next row.
        for (View bar : new View[]{svc.leftSingle3Seek, svc.leftSingle2Seek, svc.leftSingle4Seek, svc.leftSingle1Seek}) {
            drag(bar, 10, -1000);
            send("action_key_round_down");
            send("action_key_volume");
        }
        // Keys match the bars above in the same order, so each saved volume must be 1.0 minus
        // 0.05.
        for (String key : new String[]{"jianting", "huatong", "background", "zhibo"}) {
            assertEquals(key, 0.95f, ConfigStore.getFloat(app, "config_" + key + "vulume", -1), 1e-4);
        }
    }

    // ---- issue 15: the effects icon on an open panel opens the effect wheel
    @Test
    public void effectsIconOnAnOpenPanelOpensEffects() {
        start();
        send("action_key_bgm");
        svc.leftVemojiIcon.performClick();
        assertWheel("e0");
    }

    /**
     * Creates and starts the service with start id 1, then runs any work posted to the main looper
     * during startup.
     */
    private void start() {
        controller = Robolectric.buildService(FloatService.class).create().startCommand(0, 1);
        svc = controller.get();
        idle(0);
    }

    /**
     * Each key is a local broadcast; idling right after lets the service's receiver and posted
     * work finish before assertions.
     */
    private void send(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(A + action));
        idle(0);
    }

    /**
     * Advances the paused looper clock by the given time, running every task that falls due; 0
     * runs only what is already queued.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the last matching capture, or null when none came, so tests can assert a broadcast
     * was not yet sent.
     */
    private Intent sent(String action) {
        Intent last = null;
        for (Intent intent : got) {
            if (intent.getAction().equals(A + action)) {
                last = intent;
            }
        }
        return last;
    }

    private BackGroundBeans bean(String action) {
        return (BackGroundBeans) sent(action).getSerializableExtra("backGroundBeans");
    }

    private EffectBeans effect() {
        return (EffectBeans) sent("action_effect_open").getSerializableExtra("effectBeans");
    }

    /**
     * Reads only the left wheel; right-side tests read rightLoopView directly.
     */
    private int pos() {
        return svc.leftLoopView.getCurrentPosition();
    }

    /**
     * Lists every view currently attached through the shadow WindowManager, one per overlay
     * window.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Fails unless exactly one window is attached, then returns it, so every screen change is
     * checked as a full swap.
     */
    private View only() {
        List<View> views = windows();
        assertEquals(1, views.size());
        return views.get(0);
    }

    private void assertWheel(String first) {
        assertSame(svc.leftLoopView.getRootView(), only());
        assertEquals(VISIBLE, svc.leftLoopPanel.getVisibility());
        assertEquals(first, svc.wheelNames.get(0));
    }

    /** A finger down at the first x, y, moved through the next ones, lifted at the last. */
    private static void drag(View view, float... xy) {
        // One timestamp for all events keeps down, moves and up at the same time.
        long now = SystemClock.uptimeMillis();
        // Number of points; an odd trailing number is ignored.
        int n = xy.length / 2;
        for (int i = 0; i <= n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < n ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // The up reuses the last point: with two points, i = 0 uses point 0, i = 1 moves to
            // point 1, and i = 2 clamps to min(2, 1) = 1.
            int p = Math.min(i, n - 1) * 2;
            MotionEvent event = MotionEvent.obtain(now, now, action, xy[p], xy[p + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Takes the wheel's child at index 2, which the tests treat as its middle row.
     */
    private String middle() {
        return ((TextView) svc.leftLoopView.getChildAt(2).findViewById(R.id.tv_wheel_item)).getText().toString();
    }

    /**
     * Serialises the given beans as one JSON array under the key, the form the service reads its
     * lists from.
     */
    private void store(String key, Object... beans) {
        ConfigStore.putString(app, key, new Gson().toJson(Arrays.asList(beans)));
    }

    private static ChangingBeans voice(String name) {
        ChangingBeans bean = new ChangingBeans();
        bean.name = name;
        return bean;
    }

    private static BackGroundBeans bgm(String name) {
        BackGroundBeans bean = new BackGroundBeans();
        bean.setFileName(name);
        // Gives each BGM bean a distinct path built from its name.
        bean.filePath = "/bgm/" + name + ".raw";
        return bean;
    }
}
