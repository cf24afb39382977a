/*
 * Runs on the UI thread after LoadSoundThread: it loads the decoded sound into the activity, then
 * hides waveSurfaceView and shows waveformView.
 */
package ai.fenrinia.myzenia.ui.activity;

import android.view.View;

public class UpdateViewsRunnable implements Runnable {
    public final LoadSoundThread thread;

    public UpdateViewsRunnable(LoadSoundThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // playAfterLoad comes unchanged from the thread's constructor.
        thread.activity.loadSoundFile(thread.playAfterLoad);
        thread.activity.waveSurfaceView.setVisibility(View.INVISIBLE);
        thread.activity.waveformView.setVisibility(View.VISIBLE);
    }
}
