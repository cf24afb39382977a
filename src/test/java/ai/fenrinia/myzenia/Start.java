/*
 * Walks the app through two launches the way a user would, printing every screen it reaches. Each
 * step of launch() prints the current activity and acts on it through act(). next() then advances
 * the looper until the app starts another activity, granting permission requests and the overlay
 * setting along the way. Reaching MainActivity ends a launch. Between launches, exitApp,
 * Host.stopAll and StandInDevice.reset clear app, service and device state, so the second launch
 * begins with only the stored preferences left behind.
 */
package ai.fenrinia.myzenia;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import ai.fenrinia.myzenia.device.StandInDevice;
import ai.fenrinia.myzenia.server.StandInServer;
import ai.fenrinia.myzenia.service.LocalService;
import app.common.base.ui.activity.ActivityTracker;
import app.file.ConfigStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone does: MyApp, then the launcher activity, then wherever the app routes itself.
 * Prints each screen it reaches with its visible texts. It does a person's part only: taps "agree", "ignore" and
 * "start", grants the permissions the app asks for, and (with -Dattach=true) plugs in the stand-in USB device.
 * The update server is the stand-in on 127.0.0.1. It launches the app twice, closing it in between: the second launch
 * shows where a returning user lands.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInDevice.reset();
        StandInServer server = new StandInServer(1, "1.0", "", 0);
        // The server address is written into the config before launch, so the app's server
        // requests go to the local port.
        ConfigStore.putString(RuntimeEnvironment.getApplication(), "config_server_host", "127.0.0.1:" + server.getPort());
        if (Boolean.getBoolean("attach")) {
            StandInDevice.attach();
        }
        launch("first launch");
        System.out.println("  (person closes the app; its process ends)");
        // exitApp is followed by idle(1) so the finishing activities and the stopped services are
        // processed before Host.stopAll destroys the rest.
        ActivityTracker.exitApp();
        idle(1);
        Host.stopAll();
        StandInDevice.reset();
        if (Boolean.getBoolean("attach")) {
            StandInDevice.attach();
        }
        launch("second launch");
        server.stop();
    }

    private void launch(String label) throws Exception {
        System.out.println("##### " + label);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Up to 40 screens per launch; a null from next() also ends the loop.
        for (int step = 0; step < 40 && activity != null; step++) {
            print(activity);
            if (activity.getClass().getSimpleName().equals("MainActivity")) {
                // Ten rounds of one simulated second plus 200 ms of real time give the device's
                // own thread time to open before the final print.
                for (int second = 0; second < 10; second++) { // the device opens on its own thread
                    idle(1);
                    Thread.sleep(200);
                }
                print(activity);
                return;
            }
            act(activity);
            activity = next(activity);
        }
    }

    /** What a person does on the screens that wait for a tap. */
    private void act(Activity activity) {
        switch (activity.getClass().getSimpleName()) {
            case "PrivacyActivity":
                View step1 = find(activity, "ll_privacy_step1_agree");
                // The step-one agree view is used when present and visible; otherwise the tap
                // falls back to privacy_agree.
                tap(step1 != null && step1.isShown() ? step1 : find(activity, "privacy_agree"));
                break;
            case "PermissionsActivity":
                tap(find(activity, "action_button"));
                break;
            case "GuideSettingActivity":
                tap(find(activity, "tv_ignore"));
                break;
            case "GuideActivity":
                ViewPager pager = (ViewPager) find(activity, "viewPager");
                // Jumps straight to the last page without animation, because btn_start is tapped
                // only after that page is shown and laid out.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                idle(1);
                tap(find(activity, "btn_start"));
                break;
            default:
                break;
        }
    }

    /**
     * The last request already answered; comparing identity stops the same request from being
     * granted again on later rounds.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Lets the app run (delays, background work) until it starts another screen; answers permission requests. */
    private Activity next(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Up to 600 rounds, each advancing the clock one simulated second and sleeping 50 ms of
        // real time.
        for (int i = 0; i < 600; i++) {
            idle(1);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                System.out.println("  (person grants " + String.join(", ", request.requestedPermissions) + ")");
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                // After granting, the round restarts so the activity can react before any started
                // activities are read.
                continue;
            }
            Intent last = null;
            for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) {
                ComponentName component = intent.getComponent();
                if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                    // Only the first in-package intent in the queue is kept, because it is the
                    // most recent start.
                    last = last == null ? intent : last; // Robolectric gives the newest start first
                } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                    ShadowSettings.setCanDrawOverlays(true);
                    System.out.println("  (system screen: overlay permission; person allows it)");
                    shadow.receiveResult(intent, Activity.RESULT_OK, null);
                } else if (intent.getAction() != null && !intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
                    System.out.println("  (system screen: " + intent.getAction() + ")");
                }
            }
            // LocalService is bound just before MainActivity is built, so the app finds it when it
            // binds.
            if (last != null && last.getComponent().getClassName().endsWith(".MainActivity")
                    && Host.service(LocalService.class) == null) {
                Host.bindLocalService();
            }
            if (last != null) {
                return Robolectric.buildActivity(Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class), last)
                        .setup().get();
            }
            // Returns null only when the activity is finishing and more than 30 rounds (30
            // simulated seconds) have passed without a new screen.
            if (activity.isFinishing() && i > 30) {
                return null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void idle(int seconds) {
        Host.idle(seconds * 1000L);
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name, which becomes null here; tap() ignores
        // null.
        return id == 0 ? null : activity.findViewById(id);
    }

    private static void tap(View view) {
        if (view != null) {
            System.out.println("  (person taps " + view.getResources().getResourceEntryName(view.getId()) + ")");
            view.performClick();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // A hidden view hides its whole subtree, so the recursion stops here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines are replaced so that each text prints on one line.
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
