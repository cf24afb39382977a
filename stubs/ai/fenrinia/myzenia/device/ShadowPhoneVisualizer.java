/*
 * Stand-in for a phone's audio visualizer (android.media.audiofx.Visualizer): Robolectric's ShadowVisualizer,
 * which leaves the static getCaptureSizeRange() null and getMaxCaptureRate() 0, answering them as a phone does
 * (capture sizes 128..1024 bytes, at most 20000 mHz). The captured data still comes from the ShadowVisualizer
 * source a run sets.
 */
package ai.fenrinia.myzenia.device;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowPhoneVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Fixed here; Android's Visualizer reports the range its audio hardware supports.
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
