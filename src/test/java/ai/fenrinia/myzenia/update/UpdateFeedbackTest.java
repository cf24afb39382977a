/*
 * Robolectric tests that run the app's update check and feedback form against a local
 * StandInServer, whose port is written into the server-host setting so that the app's requests
 * reach it. Each test calls serve first, then builds MainActivity, SettingActivity, AboutActivity
 * or UserSuggestActivity and clicks through it. Replies arrive on the main looper, so await pumps
 * that looper until a condition holds, and settle waits until no request is in flight before
 * anything is asserted to be absent. Dialog content is read by walking the decor view tree and
 * joining the text of every TextView. tearDown stops whichever server the test left in the field.
 */
package ai.fenrinia.myzenia.update;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.okgo.OkGo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ai.fenrinia.myzenia.Host;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.device.StandInDevice;
import ai.fenrinia.myzenia.server.StandInServer;
import ai.fenrinia.myzenia.ui.activity.AboutActivity;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import ai.fenrinia.myzenia.ui.activity.SettingActivity;
import ai.fenrinia.myzenia.ui.activity.UserSuggestActivity;
import app.file.ConfigStore;
import sdk.audio.usb.util.DeviceState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12 jobs 1-3: the server-address setting, the update check (Main, Setting, About) and feedback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until serve runs; tests that stop the server themselves set it back to null so
     * tearDown does not stop it a second time.
     */
    private StandInServer server;

    /** Starts the stand-in server with the version it offers and points the app's setting at it. */
    private void serve(int versionCode, String versionName) throws Exception {
        // The note text is what the dialog assertions later search for, next to the version name.
        server = new StandInServer(versionCode, versionName, "fixes the echo", 0);
        // Stored as host and port with no scheme; serve rewrites it with every new server, so a
        // restarted server on a new port is picked up.
        ConfigStore.putString(app, "config_server_host", "127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until cond holds (OkGo delivers on it); at most 10 s. */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give about 10 s. The sleep lets OkHttp's background threads
        // finish, and idle then runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with a clear message when the condition still does not hold after the last round.
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Until no request (first try or fallback) is running and nothing waits on the main looper. */
    private static void settle() throws InterruptedException {
        // Both parts are needed: zero running calls means no request, fallback included, is still
        // open, and an idle looper means no reply is waiting to be shown. A null dialog or toast
        // can only be asserted after this.
        await(() -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Depth-first, with each parent before its children; the same list is filled and returned, so
     * the caller can pass a fresh one inline.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        // The instanceof test sits in the loop condition, so leaf views add only themselves.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Every TextView counts, Buttons included, and the '|' separator keeps neighbouring labels
     * from running together in the contains checks.
     */
    private static String texts(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    /**
     * Both the manual check and the About check end in a toast with this resource text.
     */
    private static String newest() {
        return RuntimeEnvironment.getApplication().getString(R.string.newes_version);
    }

    @Test
    public void mainStartOffersNewerVersionFromSettingHostAndDownloadsIt() throws Exception {
        // The server offers code 2, while the installed version name is set to "1.0" below, so the
        // start check should offer an update.
        serve(2, "2.0");
        StandInDevice.reset();
        Host.bindLocalService();
        ConfigStore.putString(app, "config_myzenia_version_name", "1.0");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check runs asynchronously after setup, so the dialog only exists once the reply has
        // been delivered.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog), texts(dialog).contains("2.0") && texts(dialog).contains("fixes the echo"));

        // Keeps the last Button in tree order and treats it as the download button; with no Button
        // at all, performClick would throw.
        Button download = null;
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            download = v instanceof Button ? (Button) v : download;
        }
        download.performClick();
        File apk = new File(main.getCacheDir(), "myzenia.apk");
        final Dialog d = dialog;
        // Completion is read from the dialog's own text, and only then are the file's bytes
        // compared with what the server serves.
        await(() -> texts(d).contains("下载完成"));
        assertArrayEquals(StandInServer.DOWNLOAD, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void mainStartWithSameVersionOrErrorReplyShowsNothing() throws Exception {
        // The server offers the same version as the installed name, so the first start should show
        // nothing.
        serve(1, "1.0");
        StandInDevice.reset();
        Host.bindLocalService();
        ConfigStore.putString(app, "config_myzenia_version_name", "1.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first activity's requests must finish before errorMode is switched on, or they would
        // see the error reply.
        settle();
        server.errorMode = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // ">" on the start check; the backup host does not answer here, and its silent noNewApp ends it.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void settingManualCheckOffersNewerVersionAndFallsBackToNewestToastOnSameOrError() throws Exception {
        serve(2, "2.0");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.ll_update).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("2.0"));
        // Dismissing and resetting makes getLatestDialog null again, so the later null checks
        // prove that no new dialog appeared.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        // The installed version is no update: the manual check falls back to the start check, "newest version".
        server.stop();
        serve(1, "1.0");
        setting.findViewById(R.id.ll_update).performClick();
        await(() -> newest().equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the fallback request too, so a late dialog could not slip past the null check.
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowToast.shownToastCount());

        server.errorMode = true;
        setting.findViewById(R.id.ll_update).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(newest(), ShadowToast.getTextOfLatestToast());

        // The setting still names the closed port, so the request fails at the connection rather
        // than with a server reply.
        server.stop();
        server = null;
        setting.findViewById(R.id.ll_update).performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(newest(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutCheckEndsInNewestToastThroughItsFallback() throws Exception {
        // Even though this server offers 2.0, no dialog is expected from the About check.
        serve(2, "2.0");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.ll_update).performClick();
        // https:// to the local server fails, then the prod.update.example fallback fails: "newest version".
        await(() -> newest().equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Builds a new activity on every call, so each submission starts with empty fields and its own
     * counter.
     */
    private UserSuggestActivity suggest(String text, String email) {
        UserSuggestActivity a = Robolectric.buildActivity(UserSuggestActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_suggest)).setText(text);
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        a.findViewById(R.id.tv_commit).performClick();
        return a;
    }

    @Test
    public void feedbackCountsAndValidates() throws Exception {
        serve(1, "1.0");
        UserSuggestActivity a = suggest("", "me@mail.com");
        // The counter shows the typed length over 225, here 0 for the empty text.
        assertEquals("0/225", ((TextView) a.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        suggest("hello", "me@mail");
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        // Both invalid submissions must have sent nothing, which can only be checked once no
        // request is running.
        settle();
        assertTrue(server.feedback.isEmpty());
        ((EditText) a.findViewById(R.id.et_suggest)).setText("hello");
        // Typing "hello" (5 characters) after the commits updates the counter to 5/225, so it
        // follows text changes and not the commit.
        assertEquals("5/225", ((TextView) a.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void feedbackIsPostedWithDeviceDetailsAndStored() throws Exception {
        serve(1, "1.0");
        // These static fields feed the form's SN field and the device part of DETAIL.
        DeviceState.sn = "VL632-0042";
        DeviceState.fwVersion = "fw-7";
        UserSuggestActivity a = suggest("no sound", "me@mail.com");
        // The activity finishes after a successful post, so this is the wait for the server's
        // reply.
        await(() -> a.isFinishing());
        assertEquals(1, server.feedback.size());
        Map<String, String> form = server.feedback.get(0);
        assertEquals("VL632-0042", form.get("SN"));
        assertEquals("用户反馈", form.get("THEME"));
        assertEquals("Android", form.get("TYPE"));
        assertEquals("me@mail.com", form.get("EMAIL"));
        String detail = form.get("DETAIL");
        // DETAIL is the typed text followed by a bracketed, comma-separated key=value list,
        // starting with the SDK version and ending with the firmware version.
        assertTrue(detail, detail.startsWith("no sound[SDKVersionName=") && detail.contains(",DeviceSN=VL632-0042,")
                && detail.endsWith(",FwVersion=fw-7]"));
        assertEquals(a.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        // After a success both fields are emptied and RESULT_OK is set.
        assertEquals("", ((EditText) a.findViewById(R.id.et_suggest)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.et_email)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        DeviceState.sn = null;
        DeviceState.fwVersion = null;
        UserSuggestActivity b = suggest("again", "me@mail.com");
        await(() -> b.isFinishing());
        // With no serial in DeviceState, SN is filled from the fake_sn string resource.
        assertEquals(a.getString(R.string.fake_sn), server.feedback.get(1).get("SN"));
    }

    @Test
    public void failedFeedbackRetriesOnSecondHostThenSaysSo() throws Exception {
        serve(1, "1.0");
        // The first server answers with errors, so the first post fails and the retry has to reach
        // the second host.
        server.errorMode = true;
        StandInServer second = new StandInServer(1, "1.0", "", 0);
        // The code's second host, feedback.example, is a second stand-in server on this machine.
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(chain -> {
            okhttp3.HttpUrl url = chain.request().url();
            return chain.proceed(!"feedback.example".equals(url.host()) ? chain.request() : chain.request().newBuilder()
                    .url(url.newBuilder().host("127.0.0.1").port(second.getPort()).build()).build());
        }).build());
        UserSuggestActivity a = suggest("no sound", "me@mail.com");
        await(() -> a.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        // The failed post stored nothing on the first server, and the retry stored exactly one
        // form on the second.
        assertTrue(server.feedback.isEmpty());
        assertEquals(1, second.feedback.size());
        assertTrue(second.feedback.get(0).get("DETAIL").startsWith("no sound[SDKVersionName="));
        assertEquals("me@mail.com", second.feedback.get(0).get("EMAIL"));

        // With both servers down, the retry fails as well and the error toast is shown.
        second.stop();
        UserSuggestActivity b = suggest("no sound", "me@mail.com");
        await(() -> "服务器或网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, second.feedback.size());
        // On failure the typed text stays and the activity stays open, so the user can send it
        // again.
        assertEquals("no sound", ((EditText) b.findViewById(R.id.et_suggest)).getText().toString());
        assertTrue(!b.isFinishing());
    }
}
