// Stand-in for Jay-Goo RangeSeekBar 3.x (com.jaygoo.widget), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.jaygoo.widget;

/**
 * Told of every value change of a RangeSeekBar. isFromUser is true while a finger drags the thumb and
 * false for setProgress and for the final value when the finger is lifted. The tracking callbacks
 * have empty defaults, because some callers only implement onRangeChanged.
 */
public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    default void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
    }

    default void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
    }
}
