// Stand-in for the wave library com.cokus.wavelibrary (audioWaveCanvas), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.cokus.wavelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cokus.wavelibrary.utils.SoundFile;

/**
 * Draws a SoundFile's frame gains across the view's width, with a time line (one tick per second)
 * in the top line_offset pixels. The part before the playback position is drawn in the played
 * colour and the position itself as a line; setPlayFinish(1) draws the whole wave as played.
 * Pixels and milliseconds map linearly over the view width.
 */
public class WaveformView extends View {

    private SoundFile soundFile;
    private float[] heights;
    private int line_offset;
    private int playbackPos = -1;
    private int playFinish;
    private float density = 1f;

    private final Paint wavePaint = new Paint();
    private final Paint playedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(0xFFB9A8FF);
        playedPaint.setColor(0xFF8A6BFF);
        playbackPaint.setColor(0xFFFF4D4D);
        axisPaint.setColor(0xFF9E9E9E);
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        heights = null;
        playbackPos = -1;
        playFinish = 0;
        invalidate();
    }

    public void setLine_offset(int line_offset) {
        this.line_offset = line_offset;
        invalidate();
    }

    /** Playback position in pixels; -1 draws no position. */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /** 1: the sound has been played to its end; 0: not. */
    public void setPlayFinish(int finish) {
        playFinish = finish;
    }

    /** Scales the frame gains to 0..1 for drawing; density sizes the lines and text. */
    public void recomputeHeights(float density) {
        this.density = density;
        playbackPaint.setStrokeWidth(density);
        axisPaint.setStrokeWidth(density / 2);
        axisPaint.setTextSize(10 * density);
        if (soundFile == null) {
            heights = null;
            return;
        }
        int[] gains = soundFile.getFrameGains();
        float max = 1f;
        for (int gain : gains) {
            max = Math.max(max, gain);
        }
        heights = new float[gains.length];
        for (int i = 0; i < gains.length; i++) {
            heights[i] = gains[i] / max;
        }
        invalidate();
    }

    private int durationMs() {
        return soundFile == null ? 0 : soundFile.getDurationMs();
    }

    public int millisecsToPixels(int msecs) {
        int duration = durationMs();
        return duration == 0 ? 0 : (int) ((long) msecs * getWidth() / duration);
    }

    public int pixelsToMillisecs(int pixels) {
        int width = getWidth();
        return width == 0 ? 0 : (int) ((long) pixels * durationMs() / width);
    }

    /** Length of the whole wave in milliseconds. */
    public int pixelsToMillisecsTotal() {
        return durationMs();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int duration = durationMs();
        if (line_offset > 0 && duration > 0) {
            canvas.drawLine(0, line_offset, width, line_offset, axisPaint);
            for (int second = 0; second * 1000 <= duration; second++) {
                float x = (float) second * 1000 * width / duration;
                canvas.drawLine(x, line_offset - 6 * density, x, line_offset, axisPaint);
                canvas.drawText(second + "s", x + 2 * density, line_offset - 8 * density, axisPaint);
            }
        }
        if (heights == null || heights.length == 0 || width == 0) {
            return;
        }
        float centre = line_offset + (height - line_offset) / 2f;
        float half = (height - line_offset) / 2f;
        for (int x = 0; x < width; x++) {
            int frame = (int) ((long) x * heights.length / width);
            float h = Math.max(1f, heights[frame] * half);
            boolean played = playFinish == 1 || (playbackPos >= 0 && x < playbackPos);
            canvas.drawLine(x, centre - h, x, centre + h, played ? playedPaint : wavePaint);
        }
        if (playbackPos >= 0 && playFinish != 1) {
            canvas.drawLine(playbackPos, line_offset, playbackPos, height, playbackPaint);
        }
    }
}
