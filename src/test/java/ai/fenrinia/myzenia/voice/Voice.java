/*
 * Shared static helpers and state for the voice tests. setUp rebuilds the first-run state: it
 * resets StandInDevice and DeviceState, grants the audio and storage permissions, copies the
 * default clip, writes the default selection JSON, and waits for all presets to appear in the
 * database. It also binds the local service and starts counting every byte written to an
 * AudioTrack into played. The other helpers read the database rows, the selection and the clip
 * files, and pump the main looper while background threads work. setUp must run before any
 * activity is built, because the clips and rows it waits for are what the screens load.
 */
package ai.fenrinia.myzenia.voice;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import ai.fenrinia.myzenia.Host;
import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.device.StandInDevice;
import app.data.VoiceChangeData;
import app.file.AssetUtils;
import app.file.ConfigStore;
import app.file.FileUtil;
import sdk.audio.usb.util.DeviceState;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the voice preset tests: first-run state as InitDataActivity leaves it, stand-in engine, player tap. */
final class Voice {
    /** PCM bytes the app's player has handed to the AudioTrack. */
    static final AtomicLong played = new AtomicLong();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() {
        StandInDevice.reset();
        DeviceState.connected = false;
        DeviceState.currentDevice = null;
        DeviceState.earBackOn = false;
        MyApp.floatMenuStale = false;
        // Granted up front so recording and file access are not refused.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // what InitDataActivity.prepareAppData does for this screen
        AssetUtils.copyAssets(app(), "changing_default_48k.raw", FileUtil.getRecordChangingRawDir(app()));
        AssetUtils.copyAssets(app(), "changing_default_48k.wav", FileUtil.getRecordChangingWaveDir(app()));
        // The default selection, read back by selection().
        ConfigStore.putString(app(), "changinglist", app().getString(R.string.init_select_voice_change_list_json));
        int presets = app().getResources().getStringArray(R.array.voice_change_init_list).length;
        // The preset rows arrive without this method inserting them, so it waits until their count
        // matches the init array.
        until(() -> rows().size() == presets, "presets in the database");
        Host.bindLocalService();
        // A fresh listener each run adds the length of every buffer written to any AudioTrack.
        played.set(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    }

    static List<VoiceChangeData> rows() {
        return MyApp.getDatabase().getVoiceChangeDao().getAll();
    }

    /**
     * Returns the first row with that name, or null if there is none; name must not be null.
     */
    static VoiceChangeData row(String name) {
        for (VoiceChangeData row : rows()) {
            if (name.equals(row.name)) return row;
        }
        return null;
    }

    /**
     * A row's content is a ChangingBeans JSON.
     */
    static ChangingBeans bean(VoiceChangeData row) {
        return new Gson().fromJson(row.content, ChangingBeans.class);
    }

    /** The "changinglist" JSON as names. */
    static String selection() {
        // A missing key reads as "[]", giving an empty string.
        List<ChangingBeans> list = new Gson().fromJson(ConfigStore.getString(app(), "changinglist", "[]"),
                new TypeToken<List<ChangingBeans>>() { }.getType());
        StringBuilder names = new StringBuilder();
        // Names joined without a trailing comma; two beans A and B give "A,B".
        for (ChangingBeans bean : list) names.append(names.length() == 0 ? "" : ",").append(bean.getName());
        return names.toString();
    }

    static File changing(boolean raw, String name) {
        return new File(raw ? FileUtil.getRecordChangingRawDir(app()) : FileUtil.getRecordChangingWaveDir(app()), name);
    }

    /** The child view `id` of row `position`, as the adapter bound it. */
    static View child(RecyclerView list, int position, int id) {
        // Scrolling makes the RecyclerView lay out the row, and idling lets that layout run, so a
        // view holder exists for the position.
        list.scrollToPosition(position);
        Host.idle(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " shown", holder != null);
        return holder.itemView.findViewById(id);
    }

    /** Runs the main looper while background threads (loader, recorder, player) work, up to 10 s. */
    static void until(BooleanSupplier done, String what) {
        // At most 500 rounds. Each one advances the main looper by 10 ms and sleeps 20 ms of real
        // time so loader, recorder and player threads progress, which is about 10 s in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A timeout fails with the given description.
        assertTrue(what, done.getAsBoolean());
    }
}
