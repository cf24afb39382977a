/*
 * Registers one receiver on the given context for the three screen actions and forwards each event
 * to whichever listener is set when the event arrives. The first setScreenStateListener call
 * registers the receiver; later calls only swap the listener. stopScreenStateListener unregisters
 * it, so both calls must use the same context.
 */
package ai.fenrinia.myzenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听亮屏、锁屏、解锁广播并转给 ScreenStateListener
 */
public class ScreenReceiverUtil {

    public Context context;
    public ScreenStateListener screenStateListener;
    public ScreenBroadcastReceiver screenReceiver;

    public ScreenReceiverUtil(Context context) {
        this.context = context;
    }

    public void setScreenStateListener(ScreenStateListener listener) {
        screenStateListener = listener;
        // Registering only when no receiver exists stops a second call from adding a duplicate
        // receiver, which would deliver every event twice.
        if (screenReceiver == null) {
            screenReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(screenReceiver, filter);
        }
    }

    public void stopScreenStateListener() {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            // Clearing the field lets a later setScreenStateListener register again; calling stop
            // without a prior set does nothing.
            screenReceiver = null;
        }
    }

    public class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The listener is read when each event is delivered, so events that arrive after it is
            // set to null are dropped.
            if (screenStateListener == null || action == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenStateListener.onUserPresent();
            }
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onUserPresent();

        void onScreenOff();
    }
}
