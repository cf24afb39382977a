/*
 * Exercises the app's startup and shared helpers under Robolectric, with each test standing alone.
 * It checks that the preset table is filled on first open and how the DAO replaces, finds and
 * deletes rows. It checks that local broadcasts follow activities moving between foreground and
 * background, and which threads each executor runs on. It also checks asset copying, the WAV
 * header that pcmToWav writes, and how two RecyclerView adapters bind rows. The private helpers at
 * the end lay out lists, run executors and drain the main looper so that the assertions see
 * finished work.
 */
package ai.fenrinia.myzenia.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.AutoTuneBeans;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.ui.adapter.AutoTuneAdapter;
import ai.fenrinia.myzenia.ui.adapter.SelectChangingAdapter;
import app.core.AppExecutors;
import app.data.VoiceChangeDao;
import app.data.VoiceChangeData;
import app.file.AssetUtils;
import app.file.FileUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MyApp's start (database, lifecycle broadcasts, executors) and the helpers and adapters every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Robolectric's application, used for resources, the cache directory, assets and the local
     * broadcast manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstOpenFillsPresetsThenDaoReplacesFindsDeletes() throws Exception {
        // The number of initial presets comes from the resource array, so the row count is checked
        // against it rather than against a fixed number.
        String[] init = app.getResources().getStringArray(R.array.voice_change_init_list);
        VoiceChangeDao dao = MyApp.getDatabase().getVoiceChangeDao();
        List<VoiceChangeData> rows = dao.getAll(); // first open: Room creates the DB, MyApp's callback fills it
        // The preset rows may be written after getAll first returns, so this polls up to 200 times
        // at 10 ms, about 2 seconds, until the count reaches the array length.
        for (int i = 0; i < 200 && rows.size() < init.length; i++) {
            Thread.sleep(10);
            rows = dao.getAll();
        }
        assertEquals(init.length, rows.size());
        VoiceChangeData first = dao.findByName("原音");
        assertEquals(0, first.id);
        assertEquals(init[0], first.content);

        // Id 1 already belongs to a preset, so inserting it must replace that row; the unchanged
        // count proves this is a replace and not an added row.
        VoiceChangeData robot = new VoiceChangeData();
        robot.id = 1;
        robot.name = "Robot";
        robot.content = "{\"name\":\"Robot\"}";
        dao.insert(robot);
        assertEquals(init.length, dao.getAll().size());
        assertEquals(1, dao.findByName("robot").id); // LIKE: case-insensitive match
        // findByName takes a pattern, so "Rob%" matches "Robot" and a name with no match returns
        // null.
        assertEquals(robot.content, dao.findByName("Rob%").content);
        assertNull(dao.findByName("no such preset"));
        dao.delete(dao.findByName("Robot"));
        assertNull(dao.findByName("Robot"));
        assertEquals(init.length - 1, dao.getAll().size());
        // Closes the database this test opened through MyApp.
        MyApp.getDatabase().close();
    }

    @Test
    public void lifecycleBroadcastsFollowForegroundAndBackground() {
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"front_start_once", "hide_floatring_menu", "back_stop_once", "show_floatring_menu"}) {
            filter.addAction("ai.fenrinia.myzenia.action_" + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring("ai.fenrinia.myzenia.action_".length()));
            }
        }, filter);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        a.pause().stop();
        // Broadcasts or callbacks posted to the main looper are only seen after it is drained, so
        // the list is read after idle.
        idle();
        assertEquals(Arrays.asList("front_start_once", "hide_floatring_menu", "hide_floatring_menu"), got);
        assertTrue(MyApp.getInstance().inForeground);
        got.clear();
        b.pause().stop();
        idle();
        assertEquals(Arrays.asList("back_stop_once", "show_floatring_menu"), got);
        assertFalse(MyApp.getInstance().inForeground);
    }

    @Test
    public void executorsRunWhereTheyShould() throws Exception {
        AppExecutors appExecutors = MyApp.getInstance().getAppExecutors();
        Thread main = Looper.getMainLooper().getThread();
        assertNotSame(main, runOn(appExecutors.getDiskIO()));
        assertNotSame(main, runOn(appExecutors.getNetworkIO()));
        final Thread[] ran = new Thread[1];
        appExecutors.getMainThread().execute(() -> ran[0] = Thread.currentThread());
        // Robolectric's main looper runs nothing until it is drained, so the task must not have
        // run yet.
        assertNull(ran[0]); // posted, not run inline
        idle();
        assertSame(main, ran[0]);
    }

    @Test
    public void copyAssetsCopiesButKeepsExistingFile() throws Exception {
        File dir = new File(app.getCacheDir(), "assets-out");
        AssetUtils.copyAssets(app, "changing_default_48k.raw", dir.getPath());
        byte[] asset;
        try (InputStream in = app.getAssets().open("changing_default_48k.raw")) {
            asset = in.readAllBytes();
        }
        File copy = new File(dir, "changing_default_48k.raw");
        assertTrue(asset.length > 0);
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        Files.write(copy.toPath(), new byte[]{7});
        AssetUtils.copyAssets(app, "changing_default_48k.raw", dir.getPath());
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pcmToWavWritesHeaderAndData() throws Exception {
        byte[] pcm = new byte[1000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        File pcmFile = new File(app.getCacheDir(), "a.raw");
        try (FileOutputStream out = new FileOutputStream(pcmFile)) {
            out.write(pcm);
        }
        File wav = FileUtil.pcmToWav(pcmFile.getPath(), new File(app.getCacheDir(), "a.wav").getPath(), 16000, (short) 2);
        byte[] w = Files.readAllBytes(wav.toPath());
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1044, w.length);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        assertEquals(1036, b.getInt(4));
        assertEquals("WAVEfmt ", new String(w, 8, 8, "US-ASCII"));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(2, b.getShort(22));
        assertEquals(16000, b.getInt(24));
        assertEquals(64000, b.getInt(28));
        assertEquals(4, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(w, 36, 4, "US-ASCII"));
        assertEquals(1000, b.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(w, 44, w.length));
    }

    @Test
    public void selectChangingRowHidesDeleteOnlyForOriginalVoice() {
        List<ChangingBeans> list = new ArrayList<>(Arrays.asList(bean("原音"), bean("男声")));
        SelectChangingAdapter adapter = new SelectChangingAdapter(list);
        RecyclerView rv = bind(adapter);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.iv_delete).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.iv_delete).getVisibility());
        list.clear();
        list.add(bean("女声")); // the recycled holder of "原音" must show the icon again
        adapter.notifyDataSetChanged();
        // RecyclerView binds holders only during layout, so the notify call alone would leave the
        // old views in place.
        layout(rv);
        assertEquals("女声", ((TextView) row(rv, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void autoTuneRowShowsValueWithoutTrailingZeros() {
        List<AutoTuneBeans> list = new ArrayList<>();
        for (float v : new float[]{2.5f, 2.25f, 3f}) {
            AutoTuneBeans b = new AutoTuneBeans();
            b.name = "p" + v;
            b.min = 0;
            b.max = 10;
            b.interval = 0.01f;
            b.value = v;
            list.add(b);
        }
        RecyclerView rv = bind(new AutoTuneAdapter(list));
        String[] want = {"2.5", "2.25", "3"};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], ((TextView) row(rv, i).findViewById(R.id.tv_value)).getText().toString());
        }
    }

    private static ChangingBeans bean(String name) {
        ChangingBeans b = new ChangingBeans();
        b.setName(name);
        return b;
    }

    /**
     * The RecyclerView is given a context from a started activity, and it is laid out before being
     * returned so that its rows are bound.
     */
    private RecyclerView bind(RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext(), LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(adapter);
        layout(rv);
        return rv;
    }

    /**
     * A fixed 1080×4000 EXACTLY size is tall enough that every row in these short lists is laid
     * out. Otherwise findViewHolderForAdapterPosition returns null for rows that were never laid
     * out, and row would then throw.
     */
    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    private static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The latch waits up to 2 seconds for the task, so a stuck executor fails the assertion
     * instead of hanging the test. The array lets the lambda hand back the thread it ran on.
     */
    private static Thread runOn(Executor executor) throws InterruptedException {
        final Thread[] ran = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        executor.execute(() -> {
            ran[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
        return ran[0];
    }

    /**
     * Runs every task queued on Robolectric's paused main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
