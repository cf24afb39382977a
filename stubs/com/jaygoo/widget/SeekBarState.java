// Stand-in for Jay-Goo RangeSeekBar 3.x (com.jaygoo.widget), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.jaygoo.widget;

/** The state of one thumb: its current value. */
public class SeekBarState {
    /**
     * The library's SeekBarState also has indicatorText, isMin and isMax.
     */
    public float value;
}
