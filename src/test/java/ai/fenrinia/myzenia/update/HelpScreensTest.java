/*
 * Robolectric tests open the settings, about, help and use-instructions screens and check their
 * texts, visibility, arrow images and the intents their taps start. Small helpers build and set up
 * an activity, tap a view and take the started intent, and read text, visibility or the resource
 * an image came from. Static inputs, the device brand in ShadowBuild and DeviceState.connected,
 * are set before a screen is opened, because the screens read them as they are set up; changing
 * them afterwards affects only screens opened later.
 */
package ai.fenrinia.myzenia.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.ui.activity.AboutActivity;
import ai.fenrinia.myzenia.ui.activity.AboutUsActivity;
import ai.fenrinia.myzenia.ui.activity.OffenIssueActivity;
import ai.fenrinia.myzenia.ui.activity.SettingActivity;
import ai.fenrinia.myzenia.ui.activity.UseInstructionsActivity;
import ai.fenrinia.myzenia.ui.activity.UserSuggestActivity;
import app.dialog.ImageDialog;
import sdk.audio.usb.util.DeviceState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12 jobs 4-7: the settings, about, help and use-instructions screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * Runs the full create, start and resume setup and returns the activity.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Taps the view and returns the activity intent it started. */
    private static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns null when the tap started nothing, in which case assertOpens fails with a
        // NullPointerException.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static int image(Activity a, int id) {
        // Works only for a drawable created from a resource; the resource id is what gets
        // compared.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingShowsVersionAndOpensSettingsAndFeedback() {
        SettingActivity s = open(SettingActivity.class);
        // The settings screen shows the app name followed by the version.
        assertEquals("MyZenia 1.0", text(s, R.id.tv_app_version));
        Intent details = tap(s, R.id.iv_logo);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The logo opens this app's details page through a "package" URI.
        assertEquals(Uri.fromParts("package", s.getPackageName(), null), details.getData());
        assertOpens(UserSuggestActivity.class, tap(s, R.id.ll_user_suggest));
        s.findViewById(R.id.iv_back).performClick();
        // The back button finishes the activity.
        assertTrue(s.isFinishing());
    }

    @Test
    public void aboutShowsVersionDocumentsAndItsScreens() throws Exception {
        AboutActivity a = open(AboutActivity.class);
        assertEquals("MyZenia 1.0", text(a, R.id.tv_app_version));
        Spanned links = (Spanned) ((TextView) a.findViewById(R.id.privacy_user_agreement)).getText();
        // The agreement text must hold exactly two clickable links, the user agreement first and
        // privacy second, matching the order in docs.
        ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] docs = {"user_agreement.html", "privacy.html"};
        for (int i = 0; i < 2; i++) {
            // The link's visible text is cut out from the span's start and end and must equal the
            // matching string resource.
            String link = links.subSequence(links.getSpanStart(spans[i]), links.getSpanEnd(spans[i])).toString();
            assertEquals(a.getString(i == 0 ? R.string.index_user_agreement : R.string.index_privacy), link);
            spans[i].onClick(a.findViewById(R.id.privacy_user_agreement));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            try (InputStream in = a.getAssets().open(docs[i])) {
                // The expected message is the asset read as UTF-8 with CR and LF removed and then
                // passed through Html.fromHtml; the dialog must show that same text.
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "").replace("\r", "");
                assertEquals(Html.fromHtml(html).toString(), shadowOf(dialog).getMessage().toString());
            }
        }
        assertOpens(UseInstructionsActivity.class, tap(a, R.id.ll_use_instructions));
        assertOpens(UserSuggestActivity.class, tap(a, R.id.ll_user_suggest));
        Intent aboutUs = tap(a, R.id.ll_about_us);
        assertOpens(AboutUsActivity.class, aboutUs);
        // AboutUsActivity is built from the intent the tap produced, so any extras the about
        // screen added reach it.
        Activity us = Robolectric.buildActivity(AboutUsActivity.class, aboutUs).setup().get();
        // Here the version is shown bare, without the app name prefix.
        assertEquals("1.0", ((AboutUsActivity) us).versionText.getText().toString());
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpShowsBatterySectionByDefaultThatOpensAndCloses() {
        OffenIssueActivity h = open(OffenIssueActivity.class);
        // With the default brand only the battery section shows and both vendor sections are
        // hidden.
        assertEquals(View.VISIBLE, visibility(h, R.id.rl_battery));
        assertEquals(View.GONE, visibility(h, R.id.rl_huawei));
        assertEquals(View.GONE, visibility(h, R.id.rl_oppo));
        h.findViewById(R.id.rl_battery).performClick();
        // Tapping the header opens the section and turns the arrow up; tapping again closes it and
        // turns it right.
        assertEquals(View.VISIBLE, visibility(h, R.id.ll_baterry));
        assertEquals(R.mipmap.ic_arrow_up, image(h, R.id.iv_battery_right));
        h.findViewById(R.id.rl_battery).performClick();
        assertEquals(View.GONE, visibility(h, R.id.ll_baterry));
        assertEquals(R.mipmap.ic_arrow_right, image(h, R.id.iv_battery_right));
        // No battery-optimisation page resolves here, so the general settings page opens.
        assertEquals(Settings.ACTION_SETTINGS, tap(h, R.id.iv_battery).getAction());
        h.findViewById(R.id.iv_back).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void helpShowsVendorSectionsWithSettingsAndEnlargedThumbnails() {
        // The brand is set before the screen opens because the section choice is made at setup.
        ShadowBuild.setBrand("HUAWEI");
        OffenIssueActivity h = open(OffenIssueActivity.class);
        assertEquals(View.VISIBLE, visibility(h, R.id.rl_huawei));
        assertEquals(View.GONE, visibility(h, R.id.rl_battery));
        h.findViewById(R.id.rl_huawei).performClick();
        assertEquals(View.VISIBLE, visibility(h, R.id.ll_huawei));
        assertEquals(R.mipmap.ic_arrow_up, image(h, R.id.iv_huawei_right));
        // The Huawei settings button targets the vendor's system manager package.
        assertEquals("com.huawei.systemmanager", tap(h, R.id.iv_huawei).getComponent().getPackageName());
        for (int id : new int[]{R.id.iv_huaweifaq01, R.id.iv_huaweifaq02, R.id.iv_huaweifaq03}) {
            // Reset so the latest dialog is the one opened by this thumbnail.
            ShadowDialog.reset();
            h.findViewById(id).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }

        // A "vivo" brand shows the oppo section with its own title, and its settings button falls
        // back to the general settings page.
        ShadowBuild.setBrand("vivo");
        OffenIssueActivity o = open(OffenIssueActivity.class);
        assertEquals(View.VISIBLE, visibility(o, R.id.rl_oppo));
        assertEquals(View.GONE, visibility(o, R.id.rl_battery));
        assertEquals(o.getString(R.string.setting_title_oppo), text(o, R.id.tv_oppo_title));
        o.findViewById(R.id.rl_oppo).performClick();
        assertEquals(View.VISIBLE, visibility(o, R.id.ll_oppo));
        assertEquals(Settings.ACTION_SETTINGS, tap(o, R.id.iv_oppo).getAction());
    }

    @Test
    public void useInstructionsFollowsDeviceAndToggleSections() {
        // The connection image is chosen at creation, so each state needs its own newly opened
        // screen.
        DeviceState.connected = true;
        UseInstructionsActivity u = open(UseInstructionsActivity.class);
        assertEquals(View.VISIBLE, visibility(u, R.id.iv_device_connect));
        assertEquals(View.GONE, visibility(u, R.id.iv_device_disconnect));
        DeviceState.connected = false;
        UseInstructionsActivity d = open(UseInstructionsActivity.class);
        assertEquals(View.GONE, visibility(d, R.id.iv_device_connect));
        assertEquals(View.VISIBLE, visibility(d, R.id.iv_device_disconnect));

        // Each row lists the header, body, label, up arrow and down arrow of one section.
        int[][] sections = {
                {R.id.rl_one, R.id.tv_one, R.id.tv_one1, R.id.iv_one_up, R.id.iv_one_down},
                {R.id.rl_two, R.id.tv_two, R.id.tv_two2, R.id.iv_two_up, R.id.iv_two_down},
                {R.id.rl_three, R.id.tv_three, R.id.tv_three3, R.id.iv_three_up, R.id.iv_three_down},
                {R.id.rl_four, R.id.tv_four, R.id.tv_four4, R.id.iv_four_up, R.id.iv_four_down}};
        for (int[] s : sections) {
            // Shown open at start; the first tap closes the section, the next opens it again.
            assertEquals(View.VISIBLE, visibility(d, s[1]));
            d.findViewById(s[0]).performClick();
            assertEquals(View.GONE, visibility(d, s[1]));
            assertEquals(View.GONE, visibility(d, s[3]));
            assertEquals(View.VISIBLE, visibility(d, s[4]));
            // A closed section's label turns white; reopening it turns it gray again.
            assertEquals(Color.WHITE, ((TextView) d.findViewById(s[2])).getCurrentTextColor());
            d.findViewById(s[0]).performClick();
            assertEquals(View.VISIBLE, visibility(d, s[1]));
            assertEquals(View.VISIBLE, visibility(d, s[3]));
            assertEquals(View.GONE, visibility(d, s[4]));
            assertEquals(Color.GRAY, ((TextView) d.findViewById(s[2])).getCurrentTextColor());
        }
        d.findViewById(R.id.iv_back).performClick();
        // The back button finishes the activity.
        assertTrue(d.isFinishing());
    }
}
