/*
 * Drives CustomChangingActivity the way the preset list opens it. open() builds
 * VoiceChangingActivity, taps a control or a preset row, and takes the intent the list started for
 * a result. It then builds the editor from that intent and waits for the clip to load. The tests
 * check that a preset's values reach the editor's controls, and that saving inserts a new database
 * row and returns RESULT_OK to the list. They also check that each control change reaches the
 * engine values recorded in ShadowDriverCompatible, that preview plays the processed clip, that
 * recording and the playhead loop stop cleanly, and that ear-back blocks recording and preview.
 * Static state from Voice and ShadowDriverCompatible (params, switches, played, processedBuffers)
 * is read across all of them.
 */
package ai.fenrinia.myzenia.voice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaygoo.widget.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.ui.activity.CustomChangingActivity;
import ai.fenrinia.myzenia.ui.activity.VoiceChangingActivity;
import app.file.ConfigStore;
import sdk.audio.usb.util.DeviceState;

import static ai.fenrinia.myzenia.voice.Voice.*;
import static ai.fenrinia.usb.shadow.ShadowDriverCompatible.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9 through CustomChangingActivity, opened from the preset list as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class CustomChangingTest {
    /**
     * The list screen from the last open(), kept so the editor's result can be replayed into it.
     */
    private VoiceChangingActivity list;
    /**
     * The editor intent the list started for a result; it builds the editor and later identifies
     * the request when the result is replayed.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        // Runs before each test so the preset rows, the selection JSON, DeviceState and the played
        // counter start from known values.
        Voice.setUp();
    }

    /** Taps `id` on the list screen (or on row `row` of its preset list) and opens the editor it starts. */
    private CustomChangingActivity open(int row, int id) {
        // setup() runs the full create-to-resume cycle so the views exist before the click; a
        // negative row taps a view on the list screen itself, any other row taps the view inside
        // that preset row after Voice.child has scrolled to it.
        list = Robolectric.buildActivity(VoiceChangingActivity.class, new Intent(app(), VoiceChangingActivity.class)).setup().get();
        (row < 0 ? list.findViewById(id) : child(list.recyclerAlllist, row, id)).performClick();
        // Null here if the click started nothing, which then fails on the next line.
        started = shadowOf(list).getNextStartedActivityForResult();
        // receiveResult finds the pending request by this intent, so the list must have started
        // the editor with its own request code.
        assertEquals(1001, started.requestCode);
        // Built from the same intent, the editor gets exactly the extras the list passed: a
        // preset, or none for a new filter.
        CustomChangingActivity a = Robolectric.buildActivity(CustomChangingActivity.class, started.intent).setup().get();
        // The clip loads off the main thread; until pumps the main looper for up to 10 s.
        until(() -> a.soundFile != null, "clip loaded");
        return a;
    }

    /**
     * Throws ClassCastException if id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editorOpensPresetWithAllValuesAndSavesAsNewRowRefusingEmptyOrUsedNames() {
        // Row 5 holds the built-in preset that is compared with 机器人 below; ll_param is the part of
        // the row that opens the editor with that preset.
        CustomChangingActivity a = open(5, R.id.ll_param);
        // The band shows dB while the engine gets the value times 100, so 3dB on screen is "300"
        // in params.
        assertEquals("3dB", text(a, R.id.tv_910Hz));
        assertEquals("300", params.get("band-910"));
        // The autotune tab must be opened first so autoTuneRecycler binds its rows.
        a.findViewById(R.id.ll_autotune).performClick();
        assertEquals("0.5", ((TextView) child(a.autoTuneRecycler, 2, R.id.tv_value)).getText().toString());

        a.findViewById(R.id.ll_save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_filename);
        assertTrue(name.getText().toString().startsWith("原创滤镜"));
        // Each pair is a typed name and the toast it must cause: an empty name, and 男声, which
        // already exists as a built-in row.
        String[][] refused = {{"", "保存失败，请输入变音名称"}, {"男声", "保存失败，该文件名已存在"}};
        for (String[] r : refused) {
            name.setText(r[0]);
            dialog.findViewById(R.id.btn_confirm).performClick();
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        // Still the eight presets, proving neither refused name was inserted.
        assertEquals(8, rows().size());
        name.setText("我的机器人");
        dialog.findViewById(R.id.btn_confirm).performClick();

        // The new row takes id 8, one past the eight presets.
        assertEquals(8, row("我的机器人").id);
        // The insert must not replace or move the first row.
        assertEquals("原音", rows().get(0).name);
        ChangingBeans original = bean(row("机器人")), saved = bean(row("我的机器人"));
        // Copying the name over makes the JSON comparison cover every other field, so the saved
        // row must equal the preset apart from its name.
        saved.setName(original.getName());
        assertEquals(new Gson().toJson(original), new Gson().toJson(saved));
        // The preset's key C survives the save as well.
        assertEquals("C", saved.getKey());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Robolectric does not deliver the editor's result by itself; replaying it runs the list's
        // result handling, which must reload to show 9 rows.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(9, list.allListAdapter.getItemCount());
    }

    @Test
    public void editorSendsEachChangeToEngineAndPreviewsProcessedClip() throws Exception {
        // 19200 zero bytes make a 0.2 s default clip: 48000 samples/s × 2 bytes × 0.2 s. It is
        // written before open() so the editor loads it.
        Files.write(changing(true, "changing_default_48k.raw").toPath(), new byte[19200]);
        // The list's own custom button opens the editor with no preset, hence the null bean and
        // the default pitch 0 and wet 50.
        CustomChangingActivity a = open(-1, R.id.ll_custom_changing);
        assertNull(a.changingBeans);
        assertEquals("0", text(a, R.id.tv_pitch));
        assertEquals("50", text(a, R.id.tv_wet));
        assertTrue(switches.get("soundtouch") && switches.get("aEffect") && switches.get("reverb"));

        a.findViewById(R.id.iv_pitch_add).performClick();
        a.findViewById(R.id.iv_rate_sub).performClick();
        RangeSeekBar[] bands = {a.sb60Hz, a.sb230Hz, a.sb910Hz, a.sb3600Hz, a.sb14000Hz};
        // Progress 1 to 5 on the five bands becomes 100 to 500 in params.
        for (int i = 0; i < 5; i++) bands[i].setProgress(i + 1);
        for (int id : new int[]{R.id.iv_roomsize_add, R.id.iv_damp_add, R.id.iv_dry_add, R.id.iv_wet_add, R.id.iv_width_sub}) {
            a.findViewById(id).performClick();
        }
        // One pitch tap sends 0.1 and shows 10; one rate-minus tap sends tempo 1.1 and rate 1/1.1,
        // compared as the float's string.
        assertEquals("0.1", params.get("pitch"));
        assertEquals("1.1", params.get("tempo"));
        assertEquals(1 / 1.1f + "", params.get("rate"));
        assertEquals("100 200 300 400 500", params.get("band-60") + " " + params.get("band-230") + " "
                + params.get("band-910") + " " + params.get("band-3600") + " " + params.get("band-14000"));
        // Keys are listed in tap order, so 507 (width) comes last. Roomsize goes from 0 to 0.05,
        // damp, dry and wet go from 0.5 to 0.55, and width goes down to 0.45; wet "50" on screen
        // is 0.5.
        assertEquals("0.05 0.55 0.55 0.55 0.45", params.get("504") + " " + params.get("505") + " " + params.get("506")
                + " " + params.get("508") + " " + params.get("507"));
        assertEquals("10", text(a, R.id.tv_pitch));
        assertEquals("5dB", text(a, R.id.tv_14000Hz));

        a.findViewById(R.id.ll_autotune).performClick();
        child(a.autoTuneRecycler, 0, R.id.iv_add).performClick();
        // One tap on the first autotune row moves the tune to 484.0, from the 440.0 a preset
        // sends.
        assertEquals("484.0", autoTalent.get("static_autotalent_tune"));
        ((RadioButton) a.findViewById(R.id.rb_autotune_C)).setChecked(true);
        assertTrue(switches.get("autotalent"));
        // Checking a key turns autotalent on, and the newest control entry carries autotalent_C.
        assertEquals("autotalent_C", controls.get(controls.size() - 1)[1]);
        assertEquals("C", a.key);

        a.findViewById(R.id.ll_drc).performClick();
        child(a.drcRecycler, 0, R.id.iv_add).performClick();
        assertEquals(22, (int) a.drcList.get(0).getValue());
        assertEquals(0, (int) a.drcList.get(a.drcList.size() - 1).getValue());

        // Cleared so the count checked after preview covers this preview only.
        processedBuffers = 0;
        // the app's disk executor busy: the tap returns before the clip is processed
        CompletableFuture<Void> busy = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
        // The queued task blocks the disk executor until busy completes or 5 s pass, so preview
        // work queued behind it cannot start yet.
        MyApp.getInstance().getAppExecutors().getDiskIO().execute(busy::join);
        a.findViewById(R.id.iv_play).performClick();
        // Zero here proves the processing runs on that executor and not inside the click.
        assertEquals(0, processedBuffers);
        busy.complete(null);
        // Values are in tempo, pitch, rate order, the same numbers the controls sent.
        assertArrayEquals(new float[]{1.1f, 0.1f, 1 / 1.1f}, soundTouchValue, 1e-6f);
        assertArrayEquals(new int[]{100, 200, 300, 400, 500}, eqBandValue);
        assertArrayEquals(new float[]{0.05f, 0.55f, 0.55f, 0.55f, 0.45f}, reverbValue, 1e-6f);
        // 19200 bytes played is the whole 0.2 s clip.
        until(() -> played.get() == 19200, "processed clip played");
        assertEquals(5 + 10, processedBuffers);
        assertEquals(1, a.sourceMode);
        assertEquals(a.effectWavFile, a.alternateFile);
        // 19244 is the 19200 PCM bytes plus a 44-byte WAV header.
        assertEquals(19244, a.effectWavFile.length());
    }

    @Test
    public void recordStopIconStopsRecordingAndPlayheadLoopEndsWithPlayback() throws Exception {
        CustomChangingActivity a = open(-1, R.id.ll_custom_changing);
        // Opened with no preset; the record icon starts capture at 48 kHz and shows the record
        // overlay.
        a.findViewById(R.id.iv_record_start).performClick();
        assertTrue(a.recorder.isRecording);
        assertEquals(48000, a.audioRecord.getSampleRate());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_changing_record).getVisibility());
        ai.fenrinia.myzenia.Host.idle(0);
        // Either 29 or 30 is accepted, depending on whether a second has already been counted.
        assertTrue(text(a, R.id.tv_recording_time).matches(".*\\((29|30)\\)"));
        // Real time for the recorder thread to capture more than 9600 bytes (0.1 s).
        Thread.sleep(300);

        a.findViewById(R.id.iv_record_stop).performClick();
        assertNull(a.recorder);
        assertEquals(View.GONE, a.findViewById(R.id.fl_changing_record).getVisibility());
        File raw = changing(true, "changing_user_48k.raw");
        assertTrue(raw.length() > 9600);
        // The WAV is the raw PCM plus a 44-byte header.
        assertEquals(raw.length() + 44, changing(false, "changing_user_48k.wav").length());
        assertEquals(raw, a.pcmFile);

        // the speaker holds the last bytes while the playhead reaches the end
        CompletableFuture<Void> speaker = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // On the write whose running total reaches the file length, the audio thread is held
            // until speaker completes or 5 s pass, so the playhead loop must end by itself.
            if (played.get() == raw.length()) speaker.join();
        });
        a.findViewById(R.id.iv_play).performClick();
        until(() -> played.get() == raw.length(), "recording processed and played");
        until(() -> !a.player.isPlaying(), "playback ends");
        ai.fenrinia.myzenia.Host.idle(100);
        // After 100 ms more idling, neither playhead message is queued, so the loop did not
        // reschedule itself after playback ended.
        assertFalse(a.playbackHandler.hasMessages(0) || a.playbackHandler.hasMessages(100));
        // Releases the held audio write.
        speaker.complete(null);
    }

    @Test
    public void earBackBlocksRecordAndPreviewUntilSwitchedOffAndBackOn() {
        // A connected device with the ear-back setting on, set before the editor opens.
        DeviceState.connected = true;
        ConfigStore.putBoolean(app(), "config_myzenia_ear_back", true);
        CustomChangingActivity a = open(-1, R.id.ll_custom_changing);
        a.findViewById(R.id.iv_record_start).performClick();
        a.findViewById(R.id.iv_play).performClick();
        assertEquals("请先关闭耳返监听", ShadowToast.getTextOfLatestToast());
        assertNull(a.recorder);
        // Neither the recorder nor preview processing started while ear-back was on.
        assertEquals(0, processedBuffers);

        // Set so the next tap's effect on the device is visible.
        DeviceState.earBackOn = true;
        a.findViewById(R.id.ll_earback).performClick();
        // The ear-back tap turns both the stored setting and the device's ear-back off, after
        // which recording is allowed.
        assertFalse(ConfigStore.getBoolean(app(), "config_myzenia_ear_back", true));
        assertFalse(DeviceState.earBackOn);
        a.findViewById(R.id.iv_record_start).performClick();
        assertTrue(a.recorder.isRecording);
        a.findViewById(R.id.ll_recording).performClick();

        a.findViewById(R.id.ll_earback).performClick();
        // A second tap turns both back on.
        assertTrue(ConfigStore.getBoolean(app(), "config_myzenia_ear_back", false));
        assertTrue(DeviceState.earBackOn);
    }
}
