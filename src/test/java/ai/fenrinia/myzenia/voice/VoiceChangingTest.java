/*
 * Exercises VoiceChangingActivity directly. launch() builds it and waits for the recording to
 * load, and addCustom inserts a user preset copied from 男声, as the editor would save it. The tests
 * check the full preset list and the selection list, with their limits, and how they update the
 * "changinglist" setting and MyApp.floatMenuStale. They also cover deleting a user preset, the
 * format and WAV header of a microphone recording, preview of plain and processed clips through
 * the engine values ShadowDriverCompatible records, pausing before the service connects, and how
 * ear-back follows the screen's pause and resume.
 */
package ai.fenrinia.myzenia.voice;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.ui.activity.VoiceChangingActivity;
import ai.fenrinia.usb.shadow.ShadowDriverCompatible;
import app.data.VoiceChangeData;
import app.file.ConfigStore;
import sdk.audio.usb.util.DeviceState;

import static ai.fenrinia.myzenia.voice.Voice.*;
import static org.junit.Assert.*;

/** Issue 9 through VoiceChangingActivity: preset list and selection, recording, preview, ear-back. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChangingTest {
    /**
     * Kept so tests can pause and resume the screen.
     */
    private ActivityController<VoiceChangingActivity> controller;

    @Before
    public void setUp() {
        Voice.setUp();
    }

    private VoiceChangingActivity launch() {
        controller = Robolectric.buildActivity(VoiceChangingActivity.class, new Intent(app(), VoiceChangingActivity.class)).setup();
        VoiceChangingActivity a = controller.get();
        // The recording loads off the main thread.
        until(() -> a.mSoundFile != null, "recording loaded");
        return a;
    }

    /** A user preset next to the built-in ones, as the editor saves it. */
    static ChangingBeans addCustom(String name) {
        // The copy keeps every value of 男声 and changes only the name.
        ChangingBeans bean = bean(row("男声"));
        bean.setName(name);
        VoiceChangeData data = new VoiceChangeData();
        // The id is the current row count, so with the eight presets it is 8 and the row shows at
        // list position 8.
        data.id = rows().size();
        data.name = name;
        data.content = new Gson().toJson(bean);
        MyApp.getDatabase().getVoiceChangeDao().insert(data);
        return bean;
    }

    @Test
    public void listShowsAllPresetsAndSelectionAddsAndRemovesWithinLimits() {
        addCustom("我的变声");
        VoiceChangingActivity a = launch();
        assertEquals(9, a.allListAdapter.getItemCount());
        assertEquals("我的变声", ((TextView) child(a.recyclerAlllist, 8, R.id.tv_name)).getText().toString());
        // Default selection of six, in stored order.
        assertEquals("原音,男声,女声,萝莉,大叔,机器人", selection());
        assertEquals("机器人", ((TextView) child(a.recyclerSelectlist, 5, R.id.tv_name)).getText().toString());

        child(a.recyclerAlllist, 6, R.id.ll_bgm_name).performClick();
        assertEquals("原音,男声,女声,萝莉,大叔,机器人,空旷回声", selection());
        // Each selection change marks the floating menu for reload.
        assertTrue("floating menu told to reload", MyApp.floatMenuStale);
        child(a.recyclerAlllist, 6, R.id.ll_bgm_name).performClick();
        // Selecting a preset that is already chosen is refused.
        assertEquals("该文件名已存在", ShadowToast.getTextOfLatestToast());
        child(a.recyclerAlllist, 7, R.id.ll_bgm_name).performClick();
        child(a.recyclerAlllist, 8, R.id.ll_bgm_name).performClick();
        // With 8 entries the next pick is refused, so the selection holds at most 8.
        assertEquals("列表已满", ShadowToast.getTextOfLatestToast());
        assertEquals("原音,男声,女声,萝莉,大叔,机器人,空旷回声,怪兽", selection());
        assertEquals(8, a.selectListAdapter.getItemCount());

        // Cleared so the check after the deletions shows they set it again.
        MyApp.floatMenuStale = false;
        // Deleting from the end keeps lower positions valid. Only three deletions take effect: the
        // one at position 4 is refused, leaving 5 entries, and shows toast_select.
        for (int i = 7; i >= 4; i--) {
            View delete = child(a.recyclerSelectlist, i, R.id.iv_delete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
        }
        assertEquals("原音,男声,女声,萝莉,大叔", selection());
        assertEquals(app().getString(R.string.toast_select), ShadowToast.getTextOfLatestToast());
        assertEquals(5, a.selectListAdapter.getItemCount());
        assertTrue("floating menu told to reload", MyApp.floatMenuStale);
    }

    @Test
    public void deletingCustomPresetRemovesItsRowAndSelection() {
        ChangingBeans mine = addCustom("我的变声");
        // The selection holds 原音 and the custom preset, so deleting the preset leaves only 原音.
        ConfigStore.putString(app(), "changinglist", new Gson().toJson(java.util.Arrays.asList(bean(row("原音")), mine)));
        VoiceChangingActivity a = launch();

        // A long press on a built-in row is refused with a toast and opens no dialog.
        child(a.recyclerAlllist, 0, R.id.ll_bgm_play).performLongClick();
        assertEquals("暂不支持删除默认变音", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        child(a.recyclerAlllist, 8, R.id.ll_bgm_play).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除 我的变声 吗？", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming removes the database row, its selection entry and both adapter entries.
        assertNull(row("我的变声"));
        assertEquals(8, rows().size());
        assertEquals("原音", selection());
        assertEquals(8, a.allListAdapter.getItemCount());
        assertEquals(1, a.selectListAdapter.getItemCount());
    }

    @Test
    public void recordsMicrophoneAt48kMonoWithCountdownAndWaveform() throws Exception {
        VoiceChangingActivity a = launch();
        a.findViewById(R.id.ll_add_record).performClick();
        assertEquals(48000, a.audioRecord.getSampleRate());
        assertEquals(1, a.audioRecord.getChannelCount());
        assertTrue(a.recorder.isRecording);
        assertEquals(View.VISIBLE, a.fl_changing_record.getVisibility());
        assertEquals(View.VISIBLE, a.wavesfv.getVisibility());
        // After a second of idling the countdown shows (29).
        ai.fenrinia.myzenia.Host.idle(1000);
        assertTrue(a.tv_recording_time.getText().toString().endsWith("(29)"));
        // Real time for the recorder thread to capture more than 9600 bytes (0.1 s).
        Thread.sleep(300);

        a.findViewById(R.id.ll_stop_record).performClick();
        assertNull(a.recorder);
        assertEquals(View.GONE, a.fl_changing_record.getVisibility());
        File raw = changing(true, "changing_user_48k.raw"), wav = changing(false, "changing_user_48k.wav");
        assertTrue(raw.length() > 9600);
        assertEquals(raw.length() + 44, wav.length());
        // Only the 44-byte header is read, little-endian as WAV stores it.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        // In the standard WAV header, offset 22 holds the channel count and offset 24 the sample
        // rate.
        assertEquals(1, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(wav, a.mFile);
        // 48 kHz mono 16-bit is 96 bytes per ms, so a 19200-byte recording is 200 ms.
        until(() -> a.mSoundFile.getDurationMs() == raw.length() / 96 && a.waveview.getVisibility() == View.VISIBLE,
                "new recording shown in the waveform");
    }

    @Test
    public void previewPlaysRecordingAndRecordingProcessedWithPreset() throws Exception {
        // a 0.2 s default clip tells the processed file (from the raw clip) from the 1 s plain WAV
        byte[] clip = new byte[19200];
        // A non-zero pattern, so the processed file can be compared byte for byte.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 7);
        Files.write(changing(true, "changing_default_48k.raw").toPath(), clip);
        VoiceChangingActivity a = launch();

        // the app's disk executor busy: the tap returns before the clip is processed
        CompletableFuture<Void> busy = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
        // Blocks the disk executor until busy completes or 5 s pass; zero buffers right after the
        // tap proves preview processing is queued there.
        MyApp.getInstance().getAppExecutors().getDiskIO().execute(busy::join);
        child(a.recyclerAlllist, 1, R.id.ll_bgm_play).performClick();
        assertEquals(0, ShadowDriverCompatible.processedBuffers);
        busy.complete(null);
        // The engine values for row 1's preset, in tempo, pitch, rate order.
        assertArrayEquals(new float[]{1, -0.3f, 1}, ShadowDriverCompatible.soundTouchValue, 1e-6f);
        assertArrayEquals(new int[]{300, 200, 0, -100, 0}, ShadowDriverCompatible.eqBandValue);
        assertArrayEquals(new float[]{0, 0.5f, 0.5f, 0.5f, 0.5f}, ShadowDriverCompatible.reverbValue, 1e-6f);
        // The autotalent values are sent as strings, even for this preset.
        assertEquals("~", ShadowDriverCompatible.autoTalent.get("static_autotalent_key"));
        assertEquals("440.0", ShadowDriverCompatible.autoTalent.get("static_autotalent_tune"));
        until(() -> played.get() == 19200, "processed clip played");
        assertEquals(5 + 10, ShadowDriverCompatible.processedBuffers);
        // The recorded engine returns the audio unchanged, so the effect raw file must equal the
        // input clip.
        assertArrayEquals(clip, Files.readAllBytes(changing(true, "changing_user_48k_effect.raw").toPath()));
        // 19200 PCM bytes plus the 44-byte WAV header.
        assertEquals(19244, changing(false, "changing_user_48k_effect.wav").length());

        // the speaker holds the last bytes while the playhead reaches the end of the 1 s recording
        CompletableFuture<Void> speaker = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The hold happens once the 0.2 s processed clip and the 1 s plain recording (96000
            // bytes) have both been written.
            if (played.get() == 19200 + 96000) speaker.join();
        });
        child(a.recyclerAlllist, 0, R.id.ll_bgm_play).performClick();
        until(() -> played.get() == 19200 + 96000, "plain recording played");
        until(() -> !a.player.isPlaying(), "playback ends");
        ai.fenrinia.myzenia.Host.idle(100);
        assertFalse("progress loop stopped", a.progressHandler.hasMessages(100));
        // The total time shows the 1 s recording.
        assertEquals("00:01", a.tv_total_time.getText().toString());
        speaker.complete(null);
    }

    @Test
    public void leavingBeforeServiceConnects() {
        // Unlike setup(), the looper is never idled, so the service has not connected and
        // localService is null.
        controller = Robolectric.buildActivity(VoiceChangingActivity.class, new Intent(app(), VoiceChangingActivity.class)).create().start().resume();
        assertNull(controller.get().localService);
        // Pausing with no bound service must not throw, which is all this test checks.
        controller.pause();
    }

    @Test
    public void earBackPausedOnScreenAndResumedOnLeaving() {
        DeviceState.connected = true;
        DeviceState.earBackOn = true;
        ConfigStore.putBoolean(app(), "config_myzenia_ear_back", true);
        launch();
        // Opening the screen turns the device's ear-back off, and pause turns it back on because
        // the setting is on.
        assertFalse(DeviceState.earBackOn);
        controller.pause();
        assertTrue(DeviceState.earBackOn);

        ConfigStore.putBoolean(app(), "config_myzenia_ear_back", false);
        controller.resume();
        // With the setting now off, resume still turns ear-back off; until waits for it.
        until(() -> !DeviceState.earBackOn, "paused again");
        controller.pause();
        // Pause leaves it off this time, so restoring follows the stored setting, not the earlier
        // device state.
        assertFalse(DeviceState.earBackOn);
    }
}
