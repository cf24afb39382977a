/*
 * A process-wide singleton that takes a partial wake lock when told the screen is on and drops it
 * when told the screen is off. The lock keeps the CPU running, not the screen.
 */
package lib.base.common.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 亮屏时持有唤醒锁，锁屏时释放
 */
public class ScreenManager {

    public static ScreenManager instance;

    public Context context;
    public PowerManager.WakeLock wakeLock;

    public ScreenManager(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenManager(context);
        }
        return instance;
    }

    public void onScreenOn() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ai.fenrinia.myzenia:ScreenManager");
            // Without reference counting, several screen-on calls still need only one release.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public void onScreenOff() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
