/*
 * Launches each first-run screen on its own under Robolectric and checks which screen it opens
 * next, given the stored flags, the granted permissions and the overlay permission. Routing state
 * lives in three places: ConfigStore keys ("is_privacy", "is_guide", the init-data flag and the
 * stored version name), permissions granted through the application shadow, and ShadowSettings'
 * overlay flag. Tests change these between launches. Delayed starts are driven by advancing the
 * main looper's clock with after(). started() takes the newest started intent off the activity
 * shadow, so each start is seen only once.
 */
package ai.fenrinia.myzenia.firstrun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.ui.activity.GuideActivity;
import ai.fenrinia.myzenia.ui.activity.GuideSettingActivity;
import ai.fenrinia.myzenia.ui.activity.GuideTipsActivity;
import ai.fenrinia.myzenia.ui.activity.InitDataActivity;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import ai.fenrinia.myzenia.ui.activity.PermissionsActivity;
import ai.fenrinia.myzenia.ui.activity.PrivacyActivity;
import ai.fenrinia.myzenia.ui.activity.ProductGuideActivity;
import ai.fenrinia.myzenia.ui.activity.SplashActivity;
import app.core.common.util.AppInfo;
import app.dialog.ImageDialog;
import app.file.ConfigStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 1-5: the first-run screens before InitData, each launched on its own. */
@RunWith(RobolectricTestRunner.class)
public class StartupScreensTest {
    /**
     * These are the two runtime permissions that PermissionsActivity is expected to request, in
     * this order; grant() grants exactly these.
     */
    private static final String[] REQUIRED = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashRoutesByStoredStateAfterItsDelay() {
        // With nothing stored, privacy has not been accepted, so Splash opens the privacy screen.
        assertEquals(PrivacyActivity.class.getName(), splash());
        ConfigStore.putBoolean(app, "is_privacy", true);
        assertEquals(PermissionsActivity.class.getName(), splash()); // neither overlay nor permissions
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(PermissionsActivity.class.getName(), splash()); // overlay only
        grant();
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(PermissionsActivity.class.getName(), splash()); // permissions only
        ShadowSettings.setCanDrawOverlays(true);
        // Privacy, overlay and permissions are all held but the guide has not been seen, so Splash
        // opens the guide settings screen.
        assertEquals(GuideSettingActivity.class.getName(), splash());
        ConfigStore.putBoolean(app, "is_guide", true);
        assertEquals(InitDataActivity.class.getName(), splash()); // data not initialised
        ConfigStore.putBoolean(app, "config_myzenia_init_data", true);
        assertEquals(InitDataActivity.class.getName(), splash()); // no version stored yet
        ConfigStore.putString(app, "config_myzenia_version_name", "0.9");
        assertEquals(InitDataActivity.class.getName(), splash()); // app upgraded
        // Only a stored version equal to the app's current version name lets Splash go straight to
        // MainActivity.
        ConfigStore.putString(app, "config_myzenia_version_name", AppInfo.getVersionName(app));
        assertEquals(MainActivity.class.getName(), splash());
    }

    @Test
    public void privacyLinksShowTheAssetTexts() throws Exception {
        PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The step-1 and step-2 texts must each carry the same two links.
        for (int content : new int[]{R.id.privacy_step1_content, R.id.privacy_content_step2}) {
            Spanned text = (Spanned) ((TextView) a.findViewById(content)).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            assertEquals(2, links.length);
            for (ClickableSpan link : links) {
                String label = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
                // A label matching neither string maps to a name that is not an asset, so asset()
                // throws and the failure names that label.
                String asset = label.equals(a.getString(R.string.index_user_agreement)) ? "user_agreement.html"
                        : label.equals(a.getString(R.string.index_privacy)) ? "privacy.html" : "link over " + label;
                link.onClick(a.findViewById(content));
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(d.isShowing());
                // The dialog's message must equal the asset rendered through Html.fromHtml,
                // compared as plain strings so that span differences do not matter.
                assertEquals(Html.fromHtml(asset(asset)).toString(), shadowOf(d).getMessage().toString());
                d.dismiss();
            }
        }
    }

    @Test
    public void privacyLinksAreBothColoured() {
        PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        for (int content : new int[]{R.id.privacy_step1_content, R.id.privacy_content_step2}) {
            Spanned text = (Spanned) ((TextView) a.findViewById(content)).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                // getSpans returns the colour spans overlapping the link's range, and exactly one
                // must be found, in the violet selection colour.
                ForegroundColorSpan[] colour = text.getSpans(text.getSpanStart(link), text.getSpanEnd(link), ForegroundColorSpan.class);
                assertEquals(1, colour.length);
                assertEquals(a.getColor(R.color.selected_text_color_violet), colour[0].getForegroundColor());
            }
        }
    }

    @Test
    public void privacyAgreeStoresAndMovesOnDisagreeTwiceCloses() {
        PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Disagreeing in step 1 does not close the screen; it only swaps step 1 for step 2.
        a.findViewById(R.id.tv_privacy_step1_disagree).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.fl_privacy_step1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_privacy_step2).getVisibility());
        assertFalse(a.isFinishing());
        // Disagreeing a second time closes the screen without starting anything or storing
        // acceptance.
        a.findViewById(R.id.privacy_disagree).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ConfigStore.getBoolean(app, "is_privacy", false));

        a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        a.findViewById(R.id.ll_privacy_step1_agree).performClick();
        assertTrue(ConfigStore.getBoolean(app, "is_privacy", false));
        // Agreeing stores the flag at once, but the next screen starts only after 100 ms of looper
        // time.
        assertEquals(PermissionsActivity.class.getName(), after(a, 100));

        // Step 2's agree, with overlay and permissions already held: straight to the guide screen.
        ShadowSettings.setCanDrawOverlays(true);
        grant();
        a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        a.findViewById(R.id.tv_privacy_step1_disagree).performClick();
        a.findViewById(R.id.privacy_agree).performClick();
        assertEquals(GuideSettingActivity.class.getName(), after(a, 100));
        ConfigStore.putBoolean(app, "is_guide", true);
        a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        a.findViewById(R.id.ll_privacy_step1_agree).performClick();
        // Once the guide has also been seen, agreeing goes straight to InitDataActivity.
        assertEquals(InitDataActivity.class.getName(), after(a, 100));
    }

    @Test
    public void permissionsAsksRequiredThenOverlayThenMovesOn() {
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        a.findViewById(R.id.action_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(REQUIRED), Arrays.asList(asked.requestedPermissions));
        grant();
        // This feeds the system result with both permissions granted (0 is PERMISSION_GRANTED).
        // grant() runs first, so any permission check the activity makes agrees with the result.
        a.onRequestPermissionsResult(asked.requestCode, REQUIRED, new int[]{0, 0});
        // The overlay permission must be requested for result, through the settings page for this
        // package.
        ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(Uri.parse("package:" + a.getPackageName()), overlay.intent.getData());
        ShadowSettings.setCanDrawOverlays(true);
        // Delivering the result after the overlay flag is set makes the activity move on to the
        // guide settings screen.
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertEquals(GuideSettingActivity.class.getName(), started(a));

        // Everything held and the guide seen: the button goes straight on, asking nothing.
        ConfigStore.putBoolean(app, "is_guide", true);
        a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        a.findViewById(R.id.action_button).performClick();
        // null means no permission request was made at all.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(InitDataActivity.class.getName(), started(a));
    }

    @Test
    public void belowAndroid6TheOverlayCountsAsHeld() {
        grant(); // there every permission comes with the install
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // SDK_INT is lowered only after both activities are set up, so only their click handlers
        // and the Splash launched later run with the older version. The overlay flag is never set
        // true in this test, so reaching the guide settings screen shows that the overlay counts
        // as held there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        p.findViewById(R.id.ll_privacy_step1_agree).performClick();
        assertEquals(GuideSettingActivity.class.getName(), after(p, 100));
        a.findViewById(R.id.action_button).performClick();
        assertEquals(GuideSettingActivity.class.getName(), started(a));
        assertEquals(GuideSettingActivity.class.getName(), splash());
    }

    @Test
    public void guideSettingShowsDefaultSectionImagesIgnoreAndSetting() throws Exception {
        GuideSettingActivity a = Robolectric.buildActivity(GuideSettingActivity.class).setup().get();
        // Under Robolectric's default device, the general section shows while the two other
        // sections stay hidden, together with the default title and battery text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_huawei).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_oppo).getVisibility());
        assertEquals(a.getString(R.string.setting_title_xiaomi), text(a, R.id.tv_title));
        assertEquals(Html.fromHtml(a.getString(R.string.baterry_content1)).toString(), text(a, R.id.tv_battery1));

        a.findViewById(R.id.iv_huaweifaq02).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ImageDialog && d.isShowing());
        View photo = ((ImageDialog) d).photoView;
        // The image loads asynchronously. The loop polls up to 100 × 50 ms, idling the looper so
        // that the loaded drawable can be delivered to the view.
        for (int i = 0; i < 100 && ((android.widget.ImageView) photo).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("Glide put the full image into the PhotoView", ((android.widget.ImageView) photo).getDrawable());
        // Tapping the photo must dismiss the dialog.
        photo.performClick();
        assertFalse(d.isShowing());

        a.findViewById(R.id.tv_ignore).performClick();
        assertEquals(GuideActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
        // Ignoring leaves is_guide unset; the setting button below sets it.
        assertFalse(ConfigStore.getBoolean(app, "is_guide", false));

        // "setting": the guide, then the battery-optimisation page, or the settings page where that does not resolve.
        for (boolean resolves : new boolean[]{false, true}) {
            if (resolves) {
                ResolveInfo info = new ResolveInfo();
                info.activityInfo = new ActivityInfo();
                info.activityInfo.packageName = "com.android.settings";
                info.activityInfo.name = "BatteryOptimization";
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), info);
            }
            a = Robolectric.buildActivity(GuideSettingActivity.class).setup().get();
            a.findViewById(R.id.tv_setting).performClick();
            assertTrue(ConfigStore.getBoolean(app, "is_guide", false));
            // One click starts two activities. getNextStartedActivity returns the settings intent
            // first, and the following started() call returns GuideActivity.
            assertEquals(resolves ? Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS : Settings.ACTION_SETTINGS,
                    shadowOf(a).getNextStartedActivity().getAction()); // the latest start comes first
            assertEquals(GuideActivity.class.getName(), started(a));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void guidePagesAndStartStoresGuideAndOpensInitData() {
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        View start = a.findViewById(R.id.fl_guide_start);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        // The start button shows only on the last of the four pages (index 3). Passing false
        // switches page without animation, so visibility changes at once.
        pager.setCurrentItem(3, false);
        assertEquals(View.VISIBLE, start.getVisibility());
        pager.setCurrentItem(2, false);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(3, false);
        a.findViewById(R.id.btn_start).performClick();
        assertTrue(ConfigStore.getBoolean(app, "is_guide", false));
        assertEquals(InitDataActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());

        // The flag is reset so that the tips screen has to set it on its own.
        ConfigStore.putBoolean(app, "is_guide", false);
        GuideTipsActivity tips = Robolectric.buildActivity(GuideTipsActivity.class).setup().get();
        tips.findViewById(R.id.btn_start).performClick();
        assertTrue(ConfigStore.getBoolean(app, "is_guide", false));
        assertEquals(InitDataActivity.class.getName(), started(tips));
        assertTrue(tips.isFinishing());

        ProductGuideActivity product = Robolectric.buildActivity(ProductGuideActivity.class).setup().get();
        assertEquals(4, ((ViewPager) product.findViewById(R.id.viewPager)).getAdapter().getCount());
        product.findViewById(R.id.iv_back).performClick();
        assertTrue(product.isFinishing());
        // Back only finishes the screen; no other screen is opened.
        assertNull(shadowOf(product).getNextStartedActivity());
    }

    // ---- helpers

    /** Launches Splash, checks it waits its 2 s, returns the class it started. */
    private String splash() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 1900 ms nothing may have started yet. The next 100 ms reaches 2 s, and the start
        // must come then.
        assertNull(after(a, 1900));
        String next = after(a, 100);
        assertTrue(a.isFinishing());
        return next;
    }

    private static String after(Activity a, long millis) {
        // idleFor advances the looper clock and runs the tasks due within that span, so successive
        // calls add up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return started(a);
    }

    private static String started(Activity a) {
        // Returns the class name of the newest started intent, or null when nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private void grant() {
        shadowOf(app).grantPermissions(REQUIRED);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The asset as the app reads it: lines joined without breaks. */
    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // Decoded as UTF-8. Only "\n" is removed, so any "\r" in the file would remain.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
        }
    }
}
