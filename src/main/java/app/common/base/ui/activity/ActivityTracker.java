/*
 * Keeps a static list of live activities that callers add in register and drop in unregister;
 * exitApp finishes every one still listed.
 */
package app.common.base.ui.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录已创建的 Activity，退出应用时全部关闭
 */
public class ActivityTracker {

    public static List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }

    public static void exitApp() {
        // The loop runs over a copy after the shared list is cleared, so unregister calls made
        // while activities finish cannot disturb it.
        List<Activity> tracked = new ArrayList<>(activities);
        activities.clear();
        for (Activity activity : tracked) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
