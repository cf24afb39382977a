/*
 * Decodes an audio file into a SoundFile on a background thread and replaces the activity's
 * SamplePlayer with one for the new file. The view update is then posted to the UI thread through
 * UpdateViewsRunnable.
 */
package ai.fenrinia.myzenia.ui.activity;

import com.cokus.wavelibrary.utils.SoundFile;

import com.cokus.wavelibrary.utils.SamplePlayer;

public class LoadSoundThread extends Thread {
    public final CustomChangingActivity activity;
    public final boolean playAfterLoad;

    public LoadSoundThread(CustomChangingActivity activity, boolean playAfterLoad) {
        super();
        this.activity = activity;
        this.playAfterLoad = playAfterLoad;
    }

    @Override
    public void run() {
        try {
            // sourceMode 0 reads mFile; any other value reads alternateFile.
            if (activity.sourceMode == 0) {
                activity.soundFile = SoundFile.create(activity.mFile.getAbsolutePath(), null);
            } else {
                activity.soundFile = SoundFile.create(activity.alternateFile.getAbsolutePath(), null);
            }
            // A null result or an exception returns early, so no view update is posted.
            if (activity.soundFile == null) {
                return;
            }
            // The old player is paused before the field is replaced by a new one.
            if (activity.player != null && activity.player.isPlaying()) {
                activity.player.pause();
            }
            activity.player = new SamplePlayer(activity.soundFile);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Views may only be touched on the UI thread, so the update is posted there.
        activity.runOnUiThread(new UpdateViewsRunnable(this));
    }
}
