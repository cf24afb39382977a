/*
 * Tests the background-music list, the sound-effect list and the effect-recording screens against
 * real files in the app's directories and lists stored as JSON in ConfigStore. setUp resets the
 * device, binds LocalService, gives media files a duration based on their name, records every
 * MediaPlayer created, grants storage and microphone access, and stores the two hidden BGM
 * entries. The helpers build activities and idle the main looper, read rows through fully laid-out
 * RecyclerViews, create zero-filled or ffmpeg-made files, and feed the microphone and file picker.
 * Every recorded sample is signal(i), so a file can be checked sample by sample from its first
 * byte.
 */
package ai.fenrinia.myzenia.bgm;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ai.fenrinia.myzenia.Host;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.device.StandInDevice;
import ai.fenrinia.myzenia.ui.activity.RecordEffectActivity;
import ai.fenrinia.myzenia.ui.activity.VoiceBackGroundMusicActivity;
import ai.fenrinia.myzenia.ui.activity.VoiceSoundEffectActivity;
import ai.fenrinia.myzenia.visualizer.AudioView;
import app.file.ConfigStore;
import app.file.FileUtil;
import sdk.audio.usb.util.DeviceState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: background music, sound effects and recording an effect, through their three screens. */
@RunWith(RobolectricTestRunner.class)
public class BgmEffectsRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp, oldest first, so the newest player is always the
     * last element.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        StandInDevice.reset();
        Host.bindLocalService();
        // The phone's decoder stand-in: every source lasts 12 s, except files named short*.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String s = ReflectionHelpers.getField(ds, "dataSource");
            // The name is taken after the last '/', so "/x/short.mp3" gets 5000 ms and
            // "/x/tune.mp3" gets 12000 ms; a path without '/' uses the whole string, because -1 +
            // 1 = 0.
            return new ShadowMediaPlayer.MediaInfo(s.substring(s.lastIndexOf('/') + 1).startsWith("short") ? 5000 : 12000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowEnvironment.addExternalDir("emulated/0"); // a phone's shared storage, which the all-files check looks at
        // Marks all-files access as allowed for this app, so the screens do not stop to ask for
        // it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // First-run data as InitDataActivity leaves it: the two hidden entries head the stored BGM list.
        store("backgroundlist", "empty_480_bytes", "external_music");
    }

    @Test
    public void bgmListsHideSpecialsAndSelectWithinMax() throws Exception {
        String[] files = {"empty_480_bytes", "external_music", "a", "b", "c", "d", "e", "f", "g"};
        for (int i = 0; i < files.length; i++) {
            // Timestamps are one second apart in list order, so "g" is the newest file and the
            // all-files list, which is sorted newest first, begins with it.
            put(FileUtil.getBackGroundRawDir(app), files[i] + ".raw", 960).setLastModified(1_600_000_000_000L + i * 1000);
        }
        store("backgroundlist", "empty_480_bytes", "external_music", "a", "b", "c", "d");
        ConfigStore.putInt(app, "BGM_TYPE", 3);
        Activity a = open(VoiceBackGroundMusicActivity.class);
        // Both hidden entries have raw files but appear in neither list.
        assertEquals(Arrays.asList("g", "f", "e", "d", "c", "b", "a"), names(a, R.id.recycler_alllist));
        assertEquals(Arrays.asList("a", "b", "c", "d"), names(a, R.id.recycler_selectlist));

        row(a, R.id.recycler_alllist, 0, R.id.ll_bgm_name).performClick();
        // A new selection is placed right after the hidden entries and ahead of the earlier
        // choices; the tap also resets BGM_TYPE from 3 to 0.
        assertEquals(Arrays.asList("empty_480_bytes", "external_music", "g", "a", "b", "c", "d"), stored("backgroundlist"));
        assertEquals(0, ConfigStore.getInt(app, "BGM_TYPE", 3));
        row(a, R.id.recycler_alllist, 0, R.id.ll_bgm_name).performClick();
        assertEquals("该文件名已存在", ShadowToast.getTextOfLatestToast());
        // Seven entries are stored at this point (two hidden plus five), and the next addition is
        // refused with the list-full toast.
        row(a, R.id.recycler_alllist, 1, R.id.ll_bgm_name).performClick();
        assertEquals("列表已满", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("g", "a", "b", "c", "d"), names(a, R.id.recycler_selectlist));

        // Unselecting goes on while more than MAX_SELECTED_BGM_NUM entries (hidden ones counted) are stored.
        for (int i = 0; i < 2; i++) {
            // Deleting row 0 twice removes "g" and then "a": 7 → 6 → 5 stored entries.
            row(a, R.id.recycler_selectlist, 0, R.id.iv_delete).performClick();
        }
        assertEquals(Arrays.asList("empty_480_bytes", "external_music", "b", "c", "d"), stored("backgroundlist"));
        // With five stored entries (three visible), a further delete is refused and the list stays
        // the same.
        row(a, R.id.recycler_selectlist, 0, R.id.iv_delete).performClick();
        assertEquals(a.getString(R.string.toast_select), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b", "c", "d"), names(a, R.id.recycler_selectlist));
    }

    @Test
    public void effectListsSelectWithinMax() throws Exception {
        for (int i = 0; i < 8; i++) {
            put(FileUtil.getEffectRawDir(app), "fx" + i + ".raw", 960).setLastModified(1_600_000_000_000L + i * 1000);
        }
        store("effectlist", "fx0", "fx1", "fx2", "fx3", "fx4");
        Activity a = open(VoiceSoundEffectActivity.class);
        assertEquals(Arrays.asList("fx7", "fx6", "fx5", "fx4", "fx3", "fx2", "fx1", "fx0"), names(a, R.id.recycler_alllist));
        // The effect list has no hidden entries: a delete with five stored is refused.
        row(a, R.id.recycler_selectlist, 0, R.id.iv_delete).performClick();
        assertEquals(a.getString(R.string.toast_select), ShadowToast.getTextOfLatestToast());
        // fx7 goes to the front, making six; the attempt to add fx6 is then refused as full.
        row(a, R.id.recycler_alllist, 0, R.id.ll_bgm_name).performClick();
        row(a, R.id.recycler_alllist, 1, R.id.ll_bgm_name).performClick();
        assertEquals("列表已满", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("fx7", "fx0", "fx1", "fx2", "fx3", "fx4"), stored("effectlist"));
        // With six stored, a delete is allowed again and brings the list back to five.
        row(a, R.id.recycler_selectlist, 0, R.id.iv_delete).performClick();
        assertEquals(Arrays.asList("fx0", "fx1", "fx2", "fx3", "fx4"), stored("effectlist"));
        assertEquals(5, names(a, R.id.recycler_selectlist).size());
    }

    @Test
    public void importConvertsTo48kMonoRawCopiesAndLists() throws Exception {
        // The space is in the directory name only; the later test shows that a space in the file
        // name is refused.
        File mp3 = sound("my music/tune.mp3", 12);
        Activity a = open(VoiceBackGroundMusicActivity.class);
        pick(a, R.id.ll_add_bgm, mp3);
        File raw = new File(FileUtil.getBackGroundRawDir(app), "tune.raw");
        waitFor(() -> names(a, R.id.recycler_alllist).contains("tune"));
        assertEquals("tune", names(a, R.id.recycler_alllist).get(0));
        // 48 kHz mono 16-bit is 96000 bytes per second, so 12 s gives 1,152,000 bytes, with a
        // tolerance of 960 bytes (10 ms) per second.
        assertEquals(12 * 96000, raw.length(), 12 * 960);
        // The source file is copied unchanged, so its length matches the original.
        assertEquals(mp3.length(), new File(FileUtil.getBackGroundMp3Dir(app), "tune.mp3").length());
        assertEquals("导入成功，新音频已置顶", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File wav = sound("my sounds/ding.wav", 3);
        Activity e = open(VoiceSoundEffectActivity.class);
        pick(e, R.id.ll_add_bgm, wav);
        waitFor(() -> names(e, R.id.recycler_alllist).contains("ding"));
        // 3 s gives 288,000 bytes at the same rate, with a 2880-byte tolerance.
        assertEquals(3 * 96000, new File(FileUtil.getEffectRawDir(app), "ding.raw").length(), 3 * 960);
        assertEquals("导入成功，新音效已置顶", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReplacesTheCopyLeftByADeletedTrack() throws Exception {
        File stale = put(FileUtil.getBackGroundMp3Dir(app), "tune.mp3", 960); // deleting a track keeps its copy
        File mp3 = sound("tune.mp3", 12);
        Activity a = open(VoiceBackGroundMusicActivity.class);
        pick(a, R.id.ll_add_bgm, mp3);
        waitFor(() -> names(a, R.id.recycler_alllist).contains("tune"));
        // The old 960-byte copy is overwritten with the new file's bytes, because no raw file
        // exists for the name.
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(stale.toPath()));
    }

    @Test
    public void importRefusesSpaceShortDuplicateAndReportsFailedConversion() throws Exception {
        put(FileUtil.getBackGroundRawDir(app), "tune.raw", 960);
        File copy = put(FileUtil.getBackGroundMp3Dir(app), "tune.mp3", 960); // the track's playable copy
        Activity a = open(VoiceBackGroundMusicActivity.class);
        // The refusals are checked in order: space in the name, duration (short.mp3 is given 5000
        // ms), then a name that already has a raw file.
        pick(a, R.id.ll_add_bgm, sound("my tune.mp3", 1));
        assertEquals("导入失败，文件名不能含有空格!", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.ll_add_bgm, sound("short.mp3", 1));
        assertEquals("导入失败，该文件时长过短 (需要大于10秒)", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.ll_add_bgm, sound("tune.mp3", 1));
        assertEquals("导入失败，该文件名已存在", ShadowToast.getTextOfLatestToast());
        // The refused duplicate left the existing copy at its 960 bytes.
        assertEquals(960, copy.length());

        assertNull(ShadowDialog.getLatestDialog()); // refused before any conversion

        // 4000 zero bytes under an .mp3 name, which the conversion step cannot decode.
        File bad = put(tmp.getRoot().getPath(), "bad.mp3", 4000);
        pick(a, R.id.ll_add_bgm, bad);
        waitFor(() -> "导入失败，ffmpeg failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        // A failed conversion adds nothing to the list and closes the loading dialog.
        assertEquals(Arrays.asList("tune"), names(a, R.id.recycler_alllist));
        pick(open(VoiceSoundEffectActivity.class), R.id.ll_add_bgm, bad);
        // The effect screen also closes its dialog after the same failure.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteImportedSoundsButNotDefaults() throws Exception {
        put(FileUtil.getBackGroundRawDir(app), "bgm_tone_220hz.raw", 960);
        put(FileUtil.getBackGroundRawDir(app), "mine.raw", 960);
        store("backgroundlist", "empty_480_bytes", "external_music", "mine", "bgm_tone_220hz");
        Activity a = open(VoiceBackGroundMusicActivity.class);
        // Only two rows are visible, so 1 - def is the index of the other row, "mine".
        int def = names(a, R.id.recycler_alllist).indexOf("bgm_tone_220hz");
        row(a, R.id.recycler_alllist, def, R.id.ll_bgm_play).performLongClick();
        assertEquals("暂不支持删除默认伴奏", ShadowToast.getTextOfLatestToast());
        row(a, R.id.recycler_alllist, 1 - def, R.id.ll_bgm_play).performLongClick();
        confirm("确定要删除 mine 吗？");
        assertFalse(new File(FileUtil.getBackGroundRawDir(app), "mine.raw").exists());
        // Deleting removes both the raw file and the stored entry, and the hidden entries stay in
        // place.
        assertEquals(Arrays.asList("empty_480_bytes", "external_music", "bgm_tone_220hz"), stored("backgroundlist"));
        assertEquals(Arrays.asList("bgm_tone_220hz"), names(a, R.id.recycler_selectlist));
        assertEquals(Arrays.asList("bgm_tone_220hz"), names(a, R.id.recycler_alllist));

        // Each effect has four files: raw and 44-byte-header wav, in both the effect directories
        // and the record directories; deleting removes all four.
        File[] fx = {put(FileUtil.getEffectRawDir(app), "fx.raw", 960), put(FileUtil.getEffectWaveDir(app), "fx.wav", 1004),
                put(FileUtil.getRecordEffectRawDir(app), "fx.raw", 960), put(FileUtil.getRecordEffectWaveDir(app), "fx.wav", 1004)};
        store("effectlist", "fx");
        Activity e = open(VoiceSoundEffectActivity.class);
        row(e, R.id.recycler_alllist, 0, R.id.ll_bgm_play).performLongClick();
        confirm("确定要删除 fx 吗？");
        for (File f : fx) {
            assertFalse(f.getPath(), f.exists());
        }
        assertEquals(new ArrayList<String>(), stored("effectlist"));
        assertEquals(0, names(e, R.id.recycler_alllist).size());
    }

    @Test
    public void previewPlaysAndPlayModesAreStoredAndLoaded() throws Exception {
        put(FileUtil.getBackGroundRawDir(app), "tune.raw", 960);
        put(FileUtil.getBackGroundMp3Dir(app), "tune.mp3", 960);
        ConfigStore.putInt(app, "config_backgroundplaymode", 0);
        Activity a = open(VoiceBackGroundMusicActivity.class);
        TextView mode = a.findViewById(R.id.tv_play_mode);
        assertEquals(a.getString(R.string.mode_select_single), mode.getText().toString());
        // Each tap advances the stored mode 0 → 1 → 2 → 0 and changes the label to match.
        int[] expected = {1, 2, 0};
        int[] texts = {R.string.mode_select_singleloop, R.string.mode_select_listloop, R.string.mode_select_single};
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.ll_play_mode_change).performClick();
            assertEquals(expected[i], ConfigStore.getInt(app, "config_backgroundplaymode", -1));
            assertEquals(a.getString(texts[i]), mode.getText().toString());
        }

        row(a, R.id.recycler_alllist, 0, R.id.ll_bgm_play).performClick();
        // Waits until a player exists and the loading dialog has closed.
        waitFor(() -> !players.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // On a phone the prepared event of MediaPlayer.create arrives through the looper, after the listener is set.
        player.invokePreparedListener();
        assertTrue(player.isReallyPlaying());
        // 12000 ms from the duration provider is shown as minutes and seconds.
        assertEquals("00:12", ((TextView) a.findViewById(R.id.tv_total_time)).getText().toString());
        // Two simulated seconds move the play time label from 00:00 to 00:02.
        Host.idle(2000);
        assertEquals("00:02", ((TextView) a.findViewById(R.id.tv_play_time)).getText().toString());
        // Tapping the same row a second time stops the player rather than restarting it.
        row(a, R.id.recycler_alllist, 0, R.id.ll_bgm_play).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
    }

    @Test
    public void previewSpectrumIsDrawn() throws Exception {
        put(FileUtil.getBackGroundRawDir(app), "tune.raw", 960);
        put(FileUtil.getBackGroundMp3Dir(app), "tune.mp3", 960);
        Activity a = open(VoiceBackGroundMusicActivity.class);
        row(a, R.id.recycler_alllist, 0, R.id.ll_bgm_play).performClick();
        waitFor(() -> !players.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        players.get(players.size() - 1).invokePreparedListener();
        // The phone's visualizer captures one strong frequency bin (76 of 512), which falls in band 5 of 32.
        Visualizer v = ReflectionHelpers.getField(a, "mVisualizer");
        shadowOf(v).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // The FFT array holds real and imaginary byte pairs, so index 2 * 76 is the real
                // part of bin 76.
                fft[2 * 76] = 127;
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(v).triggerDataCapture();
        idle();
        float[] bands = new float[AudioView.LUMP_COUNT];
        // Every band is expected to be zero except band 5, at 127 divided by
        // AudioView.MAX_MAGNITUDE.
        bands[5] = 127 / AudioView.MAX_MAGNITUDE;
        assertArrayEquals(bands, ((AudioView) a.findViewById(R.id.audioView)).lumps, 1e-6f);
    }

    @Test
    public void effectPreviewPlaysTheEffectsSamples() throws Exception {
        // 12000 samples of 16-bit little-endian signal make 24000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(24000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 12000; i++) {
            pcm.putShort(signal(i));
        }
        Files.write(new File(FileUtil.getEffectRawDir(app), "fx.raw").toPath(), pcm.array());
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
        Activity e = open(VoiceSoundEffectActivity.class);
        row(e, R.id.recycler_alllist, 0, R.id.ll_bgm_play).performClick();
        waitFor(() -> speaker.size() >= pcm.capacity());
        // Exact equality shows that preview writes the raw samples unchanged, with no header and
        // no extra bytes.
        assertArrayEquals(pcm.array(), speaker.toByteArray());
    }

    @Test
    public void earBackPausedOnScreenAndResumedOnLeaving() {
        ConfigStore.putBoolean(app, "config_myzenia_ear_back", true);
        for (Class<? extends Activity> screen : Arrays.asList(VoiceBackGroundMusicActivity.class, VoiceSoundEffectActivity.class)) {
            // Set to true before each screen, so each screen is seen to turn ear-back off itself.
            DeviceState.earBackOn = true;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
            idle();
            assertFalse(screen.getSimpleName(), DeviceState.earBackOn);
            // Leaving the screen restores ear-back, and returning to it turns ear-back off again.
            c.pause().stop();
            assertTrue(screen.getSimpleName(), DeviceState.earBackOn);
            c.restart().start().resume();
            idle();
            assertFalse(DeviceState.earBackOn);
            // While the file picker covers the screen, ear-back stays paused.
            c.get().findViewById(R.id.ll_add_bgm).performClick();
            c.pause().stop();
            assertFalse(screen.getSimpleName(), DeviceState.earBackOn);
        }
    }

    @Test
    public void recordEffectAndKeepItUnderAName() throws Exception {
        Activity a = open(VoiceSoundEffectActivity.class);
        // The default name uses today's month and day, so the test computes it at run time.
        String base = "原创音效" + new SimpleDateFormat("MMdd", Locale.ENGLISH).format(new Date());
        record(a, R.id.ll_add_record, R.id.ll_stop_record);
        // After stopping, the start button is visible again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_add_record).getVisibility());
        File raw = new File(FileUtil.getRecordEffectRawDir(app), base + ".raw");
        assertSignal(raw, 0);
        // The wav file is the raw data plus a 44-byte header.
        assertEquals(raw.length() + 44, new File(FileUtil.getRecordEffectWaveDir(app), base + ".wav").length());
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.et_filename);
        assertTrue(name.getText().toString().startsWith(base + "-"));
        name.setText("");
        // An empty name is refused and the dialog stays open, so the same EditText is reused.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入音效名称", ShadowToast.getTextOfLatestToast());
        name.setText("mine");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("保存成功，新音效已置顶", ShadowToast.getTextOfLatestToast());
        for (String f : new String[]{FileUtil.getEffectRawDir(app) + "/mine.raw", FileUtil.getEffectWaveDir(app) + "/mine.wav",
                FileUtil.getRecordEffectRawDir(app) + "/mine.raw", FileUtil.getRecordEffectWaveDir(app) + "/mine.wav"}) {
            // All four copies hold the recorded signal; the wav copies are checked after their
            // 44-byte header.
            assertSignal(new File(f), f.endsWith(".wav") ? 44 : 0);
        }
        assertEquals("mine", names(a, R.id.recycler_alllist).get(0));

        // A name already used sends the recording to the save dialog, which keeps it under its own name.
        record(a, R.id.ll_add_record, R.id.ll_stop_record);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_filename)).setText("mine");
        edit.findViewById(R.id.btn_confirm).performClick();
        assertFalse(edit.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // More than 9600 bytes is more than 0.1 s at 48 kHz mono 16-bit.
        assertTrue(new File(FileUtil.getEffectRawDir(app), base + ".raw").length() > 9600);
        assertEquals(Arrays.asList(base, "mine"), names(a, R.id.recycler_alllist));
    }

    @Test
    public void recordEffectActivityRecordsPlaysAndSaves() throws Exception {
        Activity a = open(RecordEffectActivity.class);
        EditText name = a.findViewById(R.id.et_filename);
        record(a, R.id.fl_record, R.id.fl_record);
        String base = name.getText().toString();
        // The default name has eight digits, an underscore and six digits, for example
        // 20240101_120000.
        assertTrue(base, base.matches("\\d{8}_\\d{6}"));
        long wav = new File(FileUtil.getRecordEffectWaveDir(app), base + ".wav").length();
        assertSignal(new File(FileUtil.getRecordEffectWaveDir(app), base + ".wav"), 44);
        waitFor(() -> a.findViewById(R.id.waveview).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fl_play).performClick();
        waitFor(() -> "播放完成".equals(ShadowToast.getTextOfLatestToast()));
        // The refresh also stops when it finds the end reached while the player still runs.
        CountDownLatch atEnd = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Two bytes per frame, so this fires once the played bytes reach the wav's PCM length
            // (file size minus 44).
            if (2L * track.getPlaybackHeadPosition() >= wav - 44) {
                atEnd.countDown();
                try {
                    Thread.sleep(1000); // the player is still running when the refresh comes
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        a.findViewById(R.id.fl_play).performClick();
        assertTrue(atEnd.await(5, TimeUnit.SECONDS));
        Host.idle(10);
        // Message 100 is the refresh; none may be pending once the end has been reached.
        assertFalse(((Handler) ReflectionHelpers.getField(a, "handler")).hasMessages(100));

        put(FileUtil.getEffectRawDir(app), "dup.raw", 960);
        name.setText("dup");
        a.findViewById(R.id.ll_save).performClick();
        assertEquals("该文件名已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        name.setText("rec1");
        a.findViewById(R.id.ll_save).performClick();
        // The saved raw file is the wav without its 44-byte header.
        assertEquals(wav - 44, new File(FileUtil.getEffectRawDir(app), "rec1.raw").length());
        assertSignal(new File(FileUtil.getEffectRawDir(app), "rec1.raw"), 0);
        assertTrue(new File(FileUtil.getRecordEffectWaveDir(app), "rec1.wav").exists());
        assertTrue(a.isFinishing());
        // A successful save finishes the screen with RESULT_OK, while the duplicate name above
        // left it open.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void recordingEndsByItsOwnCountdownAndWithItsScreen() throws Exception {
        // Paused while recording, then a new recording: the first countdown no longer ends it.
        ActivityController<RecordEffectActivity> r = Robolectric.buildActivity(RecordEffectActivity.class).setup();
        r.get().findViewById(R.id.fl_record).performClick();
        Host.idle(1000);
        r.pause().resume();
        r.get().findViewById(R.id.fl_record).performClick();
        // At this point 30.5 s have passed since the first start but only 29.5 s since the second,
        // and the time label is still shown.
        Host.idle(29500);
        assertEquals(View.VISIBLE, r.get().findViewById(R.id.tv_time).getVisibility());
        r.pause();

        // Left while recording: the microphone is let go and no naming dialog comes up later.
        ActivityController<VoiceSoundEffectActivity> e = Robolectric.buildActivity(VoiceSoundEffectActivity.class).setup();
        e.get().findViewById(R.id.ll_add_record).performClick();
        AudioRecord mic = ReflectionHelpers.getField(e.get(), "audioRecord");
        e.pause().stop().destroy();
        // Destroying the screen during recording stops the AudioRecord it held.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.getRecordingState());
        Host.idle(31000);
        // Even after 31 s of simulated time, no naming dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers

    private static short signal(int i) {
        // The value wraps at 16 bits: i = 1100 gives 34100, which becomes 34100 - 65536 = -31436.
        return (short) (i * 31);
    }

    /** The file holds, after skip header bytes, more than 0.1 s of the microphone's signal as 16-bit little-endian samples. */
    private static void assertSignal(File f, int skip) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        // slice() sets the buffer's position 0 at the skipped offset, so sample i is compared with
        // signal(i).
        ShortBuffer s = ByteBuffer.wrap(b, skip, b.length - skip).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // More than 4800 samples is more than 0.1 s at 48 kHz mono.
        assertTrue(f.getPath(), s.limit() > 4800);
        for (int i = 0; i < s.limit(); i++) {
            assertEquals(f.getPath(), signal(i), s.get(i));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() runs create, start and resume; the idle that follows runs whatever those posted.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** Taps start, lets the stand-in microphone run half a second, taps stop. */
    private static void record(Activity a, int start, int stop) throws InterruptedException {
        // The microphone stand-in: the recording reads the known signal from its first sample.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A new source is made for each call, so every recording starts again from signal(0).
            int next;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = signal(next++);
                }
                return size;
            }
        });
        a.findViewById(start).performClick();
        // 500 ms of real time lets the recording thread read, and one simulated second then
        // updates the time label.
        Thread.sleep(500);
        Host.idle(1000);
        TextView time = a.findViewById(a instanceof RecordEffectActivity ? R.id.tv_time : R.id.tv_recording_time);
        // The label is either the recording text followed by a number in parentheses, or the
        // number alone.
        assertTrue(time.getText().toString(), time.getText().toString().matches("(" + a.getString(R.string.custom_recording_txt) + "\\()?\\d+\\)?"));
        a.findViewById(stop).performClick();
        idle();
    }

    /** Taps the import button, checks the picker was asked for, and answers with the file as the picker stand-in does. */
    private static void pick(Activity a, int button, File file) {
        a.findViewById(button).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.leon.lfilepickerlibrary.ui.LFilePickerActivity", request.getComponent().getClassName());
        // The result carries the chosen path under "paths" and its directory under "path".
        Intent result = new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(file.getPath())))
                .putExtra("path", file.getParent());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    private static void confirm(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        d.findViewById(R.id.btn_confirm).performClick();
        idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms (15 s of real time), idling the looper each round; the final
        // assertion fails if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView laidOut(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // An exact 1080×20000 size lets every row bind, since findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private static View row(Activity a, int list, int position, int child) {
        return laidOut(a, list).findViewHolderForAdapterPosition(position).itemView.findViewById(child);
    }

    private static List<String> names(Activity a, int list) {
        RecyclerView rv = laidOut(a, list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private File put(String dir, String name, int bytes) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is all zeros; only the name, size and, where set, the timestamp matter.
            out.write(new byte[bytes]);
        }
        return f;
    }

    /** A sine tone made with ffmpeg (44.1 kHz stereo, so the import has to convert it). */
    private File sound(String name, int seconds) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        // Requires ffmpeg on the PATH; a 440 Hz sine at 44.1 kHz stereo means the import has to
        // resample and downmix it.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-ar", "44100", "-ac", "2", f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    private void store(String key, String... names) {
        List<BackGroundBeans> list = new ArrayList<>();
        for (String n : names) {
            BackGroundBeans b = new BackGroundBeans();
            b.fileName = n;
            // filePath is the name plus ".raw", the form the screens read back.
            b.filePath = n + ".raw";
            list.add(b);
        }
        ConfigStore.putString(app, key, new Gson().toJson(list));
    }

    private List<String> stored(String key) {
        List<String> names = new ArrayList<>();
        // A missing key reads as "[]", giving an empty list; only fileName is taken from each
        // entry.
        for (Map<?, ?> m : new Gson().fromJson(ConfigStore.getString(app, key, "[]"), Map[].class)) {
            names.add((String) m.get("fileName"));
        }
        return names;
    }
}
