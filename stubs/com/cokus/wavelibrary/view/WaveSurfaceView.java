// Stand-in for the wave library com.cokus.wavelibrary (audioWaveCanvas), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.cokus.wavelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface WaveCanvas draws the live recording on. Until then it shows the empty centre line;
 * line_off is the margin (px) kept free above the drawing area.
 */
public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private int line_off;
    private final Paint linePaint = new Paint();

    public WaveSurfaceView(Context context) {
        this(context, null);
    }

    public WaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xFF8A6BFF);
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        getHolder().addCallback(this);
    }

    public void setLine_off(int line_off) {
        this.line_off = line_off;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float y = line_off + (canvas.getHeight() - line_off) / 2f;
        canvas.drawLine(0, y, canvas.getWidth(), y, linePaint);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
