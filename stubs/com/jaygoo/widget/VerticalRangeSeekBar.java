// Stand-in for Jay-Goo RangeSeekBar 3.x (com.jaygoo.widget), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A RangeSeekBar laid out bottom (minimum) to top (maximum). */
public class VerticalRangeSeekBar extends RangeSeekBar {

    public VerticalRangeSeekBar(Context context) {
        super(context);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isVertical() {
        return true;
    }
}
