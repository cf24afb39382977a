/*
 * Runs InitDataActivity under Robolectric in three stored states and checks the files and
 * ConfigStore entries it leaves behind. With permissions granted, a first run must copy bundled
 * assets, convert mp3s to 48 kHz 16-bit mono raw on worker threads, store the background, effect
 * and voice-change lists, and open MainActivity. An upgrade must restore the fixed background
 * entries. A run without permissions must open MainActivity and write nothing. Because conversion
 * runs off the main thread, waitFor polls with real sleeps while idling the main looper. Converted
 * tones are checked by length and zero crossings rather than by bytes, since decoding need not be
 * bit-exact.
 */
package ai.fenrinia.myzenia.firstrun;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.ui.activity.InitDataActivity;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import app.file.ConfigStore;
import app.file.FileUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 6: InitDataActivity's first-run copy and conversion, its upgrade repair, and its no-permission exit. */
@RunWith(RobolectricTestRunner.class)
public class InitDataTest {
    /** One mp3 frame of 1152 samples as 16-bit mono: the most the decoder's padding may add or trim. */
    private static final int FRAME = 1152 * 2;
    /**
     * Each test starts with the Application that Robolectric builds for it. The no-permission test
     * relies on the background raw directory starting out empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunCopiesConvertsStoresListsAndOpensMain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        String bgmRaw = FileUtil.getBackGroundRawDir(app), fxRaw = FileUtil.getEffectRawDir(app);
        // 960 bytes all set to 7 cannot come from converting a tone. Finding them unchanged later
        // shows that the existing raw file was skipped, not regenerated.
        byte[] kept = new byte[960];
        Arrays.fill(kept, (byte) 7);
        put(new File(bgmRaw, "bgm_tone_220hz.raw"), kept); // converted earlier: must not be converted again

        Activity a = Robolectric.buildActivity(InitDataActivity.class).setup().get();
        // The loading dialog must already be showing right after setup, before any worker has
        // finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(texts(loading.getWindow().getDecorView()).contains("初始化数据"));
        // MainActivity is started from worker results, so the test has to wait for it rather than
        // check right after setup.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(loading.isShowing());
        // The test also waits for the ffmpeg-kit thread to end, so that no conversion is still
        // writing when the files are read below.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ffmpeg-kit")));

        // Assets that are copied as they are must match the bundled bytes exactly.
        assertArrayEquals(asset("changing_default_48k.raw"), read(new File(FileUtil.getRecordChangingRawDir(app), "changing_default_48k.raw")));
        assertArrayEquals(asset("changing_default_48k.wav"), read(new File(FileUtil.getRecordChangingWaveDir(app), "changing_default_48k.wav")));
        assertArrayEquals(asset("empty_480_bytes.raw"), read(new File(bgmRaw, "empty_480_bytes.raw")));
        assertArrayEquals(asset("external_music.raw"), read(new File(bgmRaw, "external_music.raw")));
        assertArrayEquals(kept, read(new File(bgmRaw, "bgm_tone_220hz.raw")));
        assertFalse(new File(FileUtil.getBackGroundMp3Dir(app), "bgm_tone_220hz.mp3").exists());
        // The bundled tones last 1 s (BGM) and 0.5 s (effects): 48000 Hz x 1 channel x 2 bytes = 96000 bytes a second.
        for (String name : app.getResources().getStringArray(R.array.BGM_INIT_LIST)) {
            // Names in the list that are not mp3 are skipped, and so is the pre-seeded tone, whose
            // raw file is the 960-byte file and whose mp3 was shown above never to be copied.
            if (name.endsWith(".mp3") && !name.equals("bgm_tone_220hz.mp3")) {
                assertArrayEquals(asset(name), read(new File(FileUtil.getBackGroundMp3Dir(app), name)));
                // The expected 96000 bytes is 1 s × 48000 samples × 2 bytes. The effects below
                // expect 48000 bytes, which is 0.5 s.
                assertTone(name, new File(bgmRaw, name.replace(".mp3", ".raw")), 96000);
            }
        }
        for (String name : app.getResources().getStringArray(R.array.EFFECT_INIT_LIST)) {
            assertArrayEquals(asset(name), read(new File(FileUtil.getEffectMp3Dir(app), name)));
            assertTone(name, new File(fxRaw, name.replace(".mp3", ".raw")), 48000);
        }

        assertEquals(app.getString(R.string.init_select_voice_change_list_json), ConfigStore.getString(app, "changinglist", ""));
        // Order matters here: the two fixed entries come first, then the tones in list order.
        // names() also checks that each file lies in bgmRaw and exists.
        assertEquals(Arrays.asList(app.getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME), app.getString(R.string.START_EXTERNAL_MUSIC),
                "bgm_tone_220hz", "bgm_tone_262hz", "bgm_tone_294hz", "bgm_tone_330hz"), names("backgroundlist", bgmRaw));
        assertEquals(Arrays.asList("sfx_beep_523hz", "sfx_beep_587hz", "sfx_beep_659hz", "sfx_beep_698hz", "sfx_beep_784hz",
                "sfx_beep_880hz"), names("effectlist", fxRaw));
        // This flag must end up set; the splash screen sends a run where it is unset back to
        // InitDataActivity.
        assertTrue(ConfigStore.getBoolean(app, "config_myzenia_init_data", false));
    }

    @Test
    public void upgradeRestoresTheTwoFixedBgmEntries() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        String bgmRaw = FileUtil.getBackGroundRawDir(app);
        for (String name : app.getResources().getStringArray(R.array.BGM_INIT_LIST)) {
            // Every BGM raw file exists, so the repaired entries point at real files.
            // removeExtension turns each list name into its raw file name.
            put(new File(bgmRaw, FileUtil.removeExtension(name) + ".raw"), new byte[960]);
        }
        // The stored list has only the 294 Hz and 330 Hz tones and lacks the two fixed entries.
        // The assertion below expects the fixed entries restored at the front, and only
        // bgm_tone_330hz kept of these two.
        List<BackGroundBeans> old = new ArrayList<>();
        for (String name : new String[]{"bgm_tone_294hz", "bgm_tone_330hz"}) {
            BackGroundBeans b = new BackGroundBeans();
            b.fileName = name;
            b.filePath = bgmRaw + "/" + name + ".raw";
            old.add(b);
        }
        ConfigStore.putString(app, "backgroundlist", new Gson().toJson(old));
        ConfigStore.putBoolean(app, "config_myzenia_init_data", true);
        // The init flag is set but the stored version differs from the app's, which is the case
        // where the splash screen sends an upgrade to this activity.
        ConfigStore.putString(app, "config_myzenia_version_name", "0.9");

        Activity a = Robolectric.buildActivity(InitDataActivity.class).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(app.getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME), app.getString(R.string.START_EXTERNAL_MUSIC),
                "bgm_tone_330hz"), names("backgroundlist", bgmRaw));
        List<BackGroundBeans> now = stored("backgroundlist");
        // The restored entries must point at their raw files under bgmRaw, with paths built with
        // "/" like the stored ones above.
        assertEquals(bgmRaw + "/empty_480_bytes.raw", now.get(0).filePath);
        assertEquals(bgmRaw + "/external_music.raw", now.get(1).filePath);
        // changinglist stays unset, which shows that the full first-run preparation did not run.
        assertEquals("", ConfigStore.getString(app, "changinglist", "")); // no full preparation on an upgrade
    }

    @Test
    public void withoutPermissionsGoesToMainAndPreparesNothing() {
        Activity a = Robolectric.buildActivity(InitDataActivity.class).setup().get();
        // No waitFor is needed here: with no permissions the start happens during setup itself.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ConfigStore.getBoolean(app, "config_myzenia_init_data", false));
        // Zero entries means nothing was copied or converted into the background raw directory.
        assertEquals(0, new File(FileUtil.getBackGroundRawDir(app)).list().length);
    }

    // ---- helpers

    /** The raw's length, and its 16-bit little-endian 48 kHz samples cross zero twice a period of the tone its name gives. */
    private static void assertTone(String name, File raw, int bytes) throws Exception {
        // The file length may differ from the expected length by up to one FRAME (2304 bytes),
        // allowing for the padding that mp3 coding adds or trims.
        assertEquals(name, bytes, raw.length(), FRAME);
        ShortBuffer s = ByteBuffer.wrap(read(raw)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        for (int i = 1; i < s.limit(); i++) {
            // A crossing counts whenever neighbouring samples differ in sign, where negative is
            // one side and zero or above is the other.
            crossings += (s.get(i - 1) < 0) != (s.get(i) < 0) ? 1 : 0;
        }
        // The frequency is taken from the digits just before "hz" in the name:
        // "sfx_beep_523hz.mp3" gives 523.
        int hz = Integer.parseInt(name.replaceAll(".*_(\\d+)hz.*", "$1"));
        // A sine of f Hz crosses zero 2f times per second, and samples divided by 48000 gives
        // seconds. For a 220 Hz tone of 48000 samples this expects 440 crossings, give or take 8.
        assertEquals(name, 2.0 * hz * s.limit() / 48000, crossings, 8);
    }

    /** Names of the stored list, each entry's file checked to lie in dir and exist. */
    private List<String> names(String key, String dir) {
        List<String> names = new ArrayList<>();
        for (BackGroundBeans b : stored(key)) {
            assertEquals(dir, new File(b.filePath).getParent());
            assertTrue(b.filePath, new File(b.filePath).exists());
            names.add(b.fileName);
        }
        return names;
    }

    private List<BackGroundBeans> stored(String key) {
        // A missing key reads as "[]", giving an empty list, so an unset list makes names() return
        // nothing instead of failing on null.
        return new Gson().fromJson(ConfigStore.getString(app, key, "[]"), new TypeToken<List<BackGroundBeans>>() {
        }.getType());
    }

    /** Runs the main looper while the app's worker threads go on, up to 30 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The wait is bounded at 600 × 50 ms = 30 s. Sleeping lets the worker threads make
        // progress, and idling runs whatever they have posted to the main thread.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never held within the bound, this fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static String texts(View v) {
        // Collects text depth-first from every TextView, so the loading dialog's message is found
        // wherever it sits in the window's tree.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static void put(File f, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }
}
